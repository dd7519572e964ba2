/*
 * Entry point for host apps. startToCheckShouzhu stores the activity as the shared AppContext and
 * runs one static ShouzhuGuide, which calls the completion once the required package is found.
 * onDestryActivity stops that guide and discards it. Start and destroy must be paired per
 * activity, because a single guide serves every caller.
 */
package com.baidu.soleagencysdk.api;

import android.app.Activity;

import com.baidu.soleagencysdk.ui2.ShouzhuGuide;
import com.baidu.soleagencysdk.util.AppContext;

/**
 * 百度手机助手独家合作接入SDK
 * 
 * 接入流程
 * 1. 在AndroidManifest.xml中Application标签中添加
 * 	<meta-data  
            android:name="BDAPPID"   
            android:value="${PROVIDE_CHANNEL_VALUE}"/>  
         <meta-data  
            android:name="BDAPPKEY"   
            android:value="${PROVIDE_CHANNEL_KEY}"/>
            其中${PROVIDE_CHANNEL_VALUE}由接入方自行指定
 *
 * 2. 在Activity的onCreate方法中添加如下代码：
 *   // 判断是否安装了百度手机助手、若未安装会提示安装，直到安装了为止
 *   SoleAgencySDK.startToCheckShouzhu(this, new CheckCompletion(){
 *   	// 已安装百度手机助手
 *   	void checkDidComplete(){
 * 
 *      }
 *   })
 * 			
 * 3. 再Activity的onDestory方法中添加如下代码：
 *   SoleAgencySDK.onDestryActivity(this);
 * 	
 * 
 * 其他注意事项：
 * 1. 需要获取INTERNET权限（使用网络）
 *
 */
public class SoleAgencySDK {
	
	// 开始检查百度手机助手的安装情况，若未安装或验证失败，会提示用户正常操作
	// 当确定已经安装了助手时，回调completion
	// 会额外记录操作日志
	public static void startToCheckShouzhu(Activity activity, CheckCompletion completion) {
		// 设置AppContext的 context
		AppContext.setContext(activity);
		
		// An existing guide is reused, so a second start overwrites its context and completion
		// instead of creating a new guide.
		if (null == guide) {
			guide = new ShouzhuGuide();
		}
		guide.start(activity, completion);
	}
	
	// 停止检查百度手机助手的安装情况
	// 需要在调用start方法的activity onDestory方法中添加stop
	public static void onDestryActivity(Activity activity) {
		if (guide != null) {
			// stop clears state only for the activity that started the guide, but the guide is
			// dropped either way, so the next start builds a fresh one.
			guide.stop(activity);
			guide = null;
		}
	}
	
	// SDK版本
	public static String version() {
		return "1.0";
	}
	
	private static ShouzhuGuide guide = null;
}
