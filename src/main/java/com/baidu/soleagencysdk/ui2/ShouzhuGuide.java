/*
 * Blocks the host activity until a given package is installed and its first signing certificate
 * matches an expected MD5 fingerprint. start checks the BDAPPID and BDAPPKEY meta-data, then
 * either completes at once or shows a chain of non-cancelable dialogs: not installed, a
 * mobile-data warning, no network, and an install prompt shown while ApkDownloader fetches the
 * package. Each path ends in notifyCompleted, from a button recheck or from the download callback.
 * The context, completion and current dialog are shared by all the listeners and cleared by stop,
 * and ActionLog reports a code at each step.
 */
package com.baidu.soleagencysdk.ui2;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.baidu.soleagencysdk.actionlog.ActionLog;
import com.baidu.soleagencysdk.api.CheckCompletion;
import com.baidu.soleagencysdk.appid.AppConfig;
import com.baidu.soleagencysdk.downloadapk.ApkDownloader;
import com.baidu.soleagencysdk.ui.CompleteReceiver;
import com.baidu.soleagencysdk.util.AppContext;
import com.baidu.soleagencysdk.util.DeviceInfo;
import com.baidu.soleagencysdk.util.HashUtil;
import com.baidu.soleagencysdk.util.LogUtil;
import com.baidu.soleagencysdk.util.NetworkUtil;

/**
 * 百度手机助手安装引导
 */

public class ShouzhuGuide {

	public void start(Context context, CheckCompletion completion){
		this.context = context;
		this.completion = completion;
		
		// 开始检查 appid & appkey
		if (checkMetaData(context)) {
			ActionLog.report(2001);
			if (isShouzhuInstalled(context)) {
				// 已安装
				// 通知完成
				ActionLog.report(2002);
				notifyCompleted();
				
			} else {
				
				// 未安装
				ActionLog.report(2003);
				showNotInstalled();
			}
		} else {
			showAppIdError();
		}
	}
	
	public void stop(Context activity) {
		// Only the activity that started the guide can clear it; any other context leaves
		// everything in place.
		if (activity == context) {
			dismissDialog();
			this.completion = null;
			this.context = null;
		}
	}
	
	private CheckCompletion completion;
	private Context context;
	private AlertDialog dialog;
	
	private void notifyCompleted(){
		if (completion != null) {
			completion.checkDidComplete();
			// The completion is cleared after the call, so a later recheck or onInstalled cannot
			// invoke it a second time.
			completion = null;
		}
	}
	
	private boolean checkMetaData(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// When the manifest has no meta-data, metaData is null and the resulting exception is
			// caught as a missing id.
			Object appIdObj = appInfo.metaData.get("BDAPPID");
			Object appKeyObj = appInfo.metaData.get("BDAPPKEY");
			
			// toString is used because the manifest can yield non-String values, such as an
			// Integer for a numeric id.
			String bdappid = (appIdObj != null ? appIdObj.toString() : null);
			String bdappkey = (appKeyObj != null ? appKeyObj.toString() : null);
			if (isBlank(bdappid) || isBlank(bdappkey)) {
				
				LogUtil.log("not found appid & appkey in meta-data");
				return false;
			}
			
			AppConfig.setAppId(bdappid);
			AppConfig.setAppKey(bdappkey);
			return true;
		} catch (Exception e) {
			LogUtil.log("failed to find appid & appkey in meta-data, with exception :");
			LogUtil.logException(e);
			return false;
		}
	}
	
	private boolean isBlank(String string) {
		return (null == string || string.isEmpty());
	}
	
	///////////////
	private boolean isShouzhuInstalled(Context context) {
		PackageInfo pinfo;
		
		try {
			PackageManager pm = context.getPackageManager();
			// 首先判断是否安装
			pinfo = pm.getPackageInfo("com.baidu.appsearch",
					PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
			
			if (pinfo != null) {

				// 接着判断签名
				if (!"C2B0B497D0389E6DE1505E7FD8F4D539".isEmpty()) {
			        // The MD5 hex of the first signature is compared with the expected constant,
			        // ignoring case. A null hash becomes empty, so it never matches.
			        Signature signature = pinfo.signatures[0];  
			        byte[] data = signature.toByteArray();
			        String currentSig = HashUtil.md5Hex(data, 0, data.length);
			        if (null == currentSig) {
			        	currentSig = "";
			        }
			        
			        return "C2B0B497D0389E6DE1505E7FD8F4D539".equalsIgnoreCase(currentSig);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
			LogUtil.log("failed to find shouzhu installed, with exception :");
			LogUtil.logException(e);
			return false;
		}
		
		// This line is reached only when getPackageInfo returned null.
		return pinfo != null;
	}
	
	//////////////////
	private AlertDialog.Builder newDialogBuilder() {
		return new AlertDialog.Builder(context);
	}
	
	private AlertDialog showDialog(AlertDialog.Builder builder) {
		AlertDialog dialog = builder.create();
		
		// 返回按钮 返回到Home屏幕
		dialog.setCanceledOnTouchOutside(false);
		// Touch and back cannot dismiss the dialog. Back sends the user to the home screen and
		// leaves the dialog showing for their return.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){

		            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		    		homeIntent.addCategory(Intent.CATEGORY_HOME);
		    		homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		    		context.startActivity(homeIntent);

					return true;
				} else {
					return false;
				}
			}
		});
		dialog.show();
		
		// Only the latest dialog is tracked for dismissDialog and stop. Positive buttons set
		// through the builder close their own dialog, but buttons overridden after show do not.
		this.dialog = dialog;
		return dialog;
	}
	
	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	// 显示 appid或appkey错误
	private void showAppIdError() {
		Builder builder = newDialogBuilder();
		builder.setTitle("接入失败");
		builder.setMessage("无法找到接入的APPID信息");
		
		showDialog(builder);
	}
	
	private void showNotInstalled() {
		Builder builder = newDialogBuilder();
		builder.setMessage(AppContext.getAppName() + "为百度手机助手独家合作应用，"
				+ "您的设备中并未检测到百度手机助手，无法使用本应用");
		builder.setPositiveButton("立即安装", createInstallListener());
		
		showDialog(builder);
	}
	
	// 显示安装提示，点击完成后，再进行判断
	private void showInstallPrompt() {
		Builder builder = newDialogBuilder();
		builder.setMessage("请安装百度手机助手后，继续使用");
		builder.setPositiveButton("已完成安装", null);
		
		AlertDialog dialog = showDialog(builder);
		// The listener is attached after show, because getButton returns null before then. It
		// replaces the default handler, so pressing the button rechecks without closing the
		// dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE)
			.setOnClickListener(createRetryListener());
	}

	private void showWifiPrompt() {
		ActionLog.report(2007);
		
		Builder builder = newDialogBuilder();
		builder.setMessage("未使用wifi联网，下载百度手机助手将使用数据流量");
		builder.setPositiveButton("继续下载", createContinueDownloadListener());
		
		showDialog(builder);
	}

	private void showNoNetwork() {
		Builder builder = newDialogBuilder();
		builder.setMessage("设备未联网，请联网下载百度手机助手");
		builder.setPositiveButton("网络配置", null);
		
		AlertDialog dialog = showDialog(builder);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE)
			.setOnClickListener(createNetworkSettingsListener());
	}
	
	///////////// click
	
	private DialogInterface.OnClickListener createContinueDownloadListener() {
		return new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActionLog.report(2008);
				
				// The install is checked again because the user may have installed the package
				// while the warning was showing.
				if (isShouzhuInstalled(context)) {
					dismissDialog();
					notifyCompleted();
				} else {
					startDownload();
				}
			}
		};
	}
	
	private DialogInterface.OnClickListener createInstallListener() {
		return new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActionLog.report(2004);
				if (isShouzhuInstalled(context)) {
					// 已安装
					// 隐藏dialog，通知程序
					dismissDialog();
					notifyCompleted();
				} else {
					// 未安装
					// 依据当前网络情况，判断是否可以直接下载
					if (DeviceInfo.isWifiConnected(context)) {
						startDownload();
						
					} else if (NetworkUtil.isNetworkAvailable()){
						showWifiPrompt();
						
					} else {
						ActionLog.report(2005);
						showNoNetwork();
					}
				}
			}
		};
	}
	
	private OnClickListener createNetworkSettingsListener() {
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 网络配置
				ActionLog.report(2006);
				
				if (DeviceInfo.isWifiConnected(context)) {
					
					dismissDialog();
					startDownload();
					
				} else if (NetworkUtil.isNetworkAvailable()){
					
					dismissDialog();
					showWifiPrompt();
					
				} else {
	
					// 打开网络设置页面，等待网络提示
					Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);  
					// The dialog stays open, so pressing the button again after returning from
					// settings re-runs these checks.
					context.startActivity(wifiIntent);
				}
			}
		};
	}
	
	private OnClickListener createRetryListener() {
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isShouzhuInstalled(context)) {
					// 已安装
					// 隐藏dialog，通知程序
					dismissDialog();
					notifyCompleted();
				} else {
					// The toast uses the dialog's context when a dialog is tracked, and falls back
					// to the stored context otherwise.
					Context dialogContext = (dialog != null ? dialog.getContext() : context);
					Toast.makeText(dialogContext, "未检测到百度手机助手", Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/////////// download
	private void startDownload() {
		
		// 显示 已安装的提示
		showInstallPrompt();
		
		// The install prompt is already showing when the download starts, so the user can recheck
		// at any time, and onInstalled closes it.
		ActionLog.report(2009);
		ApkDownloader.getInstance().startDownload(context, 
				AppConfig.getDownloadUrl(), 
				"com.baidu.appsearch", 
				createDownloadCallback(), null);
	}
	
	private CompleteReceiver.DownloadCallback createDownloadCallback() {
		return new CompleteReceiver.DownloadCallback() {

			@Override
			public void onDownloaded(Object extendObj) {
				ActionLog.report(2010);
			}

			@Override
			public void onInstalled(Object extendObj) {
				// Completion happens here without another call to isShouzhuInstalled.
				ActionLog.report(2011);
				// 关闭 已安装的提示框
				dismissDialog();
				// 此时即认为安装成功，通知完成
				notifyCompleted();
			}

			@Override
			public void onFinished(Object extendObj) {

			}
		};
	}
}
