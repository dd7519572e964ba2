/*
 * Holds SDK-wide settings in static fields: the storage directory, resolved once and cached, the
 * app id and key taken from manifest meta-data, and the download and log endpoints built from
 * constants.
 */
package com.baidu.soleagencysdk.appid;

import android.text.TextUtils;

import com.baidu.soleagencysdk.util.FileUtil;

/**
 * 与本应用密切相关的常量定义在此
 *
 */
public class AppConfig {
	// 保存APP的目录
	private static String dir = "";
	
	// 获取存储文件的目录，结尾包含分隔符/
	public static String getDir() {
		// An empty string means the directory has not been resolved yet. A failed lookup is
		// replaced with "/", so the resolution runs at most once.
		if (dir.equals("")) {
			dir = FileUtil.getAvailableDir("/soleagency/");
			if (TextUtils.isEmpty(dir)) {
				// 没有任何可用目录（除非根目录不存在），此处强制返回 "/"
				dir = "/";
			}
			
			// The trailing separator lets getLogPath append the file name directly, e.g.
			// "/a/soleagency" becomes "/a/soleagency/action.log".
			if (!dir.endsWith("/")) {
				dir = dir + "/";
			}
		}
		
		return dir;
	}
	
	// 获取本地日志文件全路径
	public static String getLogPath() {
		return getDir() + "action.log";
	}
	
	
	/////////// BDAPPID && BDAPPKEY
	private static String appId = "";
	private static String appKey = "";
	
	public static String getAppId() {
		return appId;
	}
	
	public static void setAppId(String newId) {
		// null is stored as an empty string, so getAppId never returns null.
		appId = (null == newId ? "":newId);
	}
	
	public static void setAppKey(String newKey) {
		appKey = (null == newKey ? "":newKey);
	}
	
	///////// shouzhu app id
	// appsearch_AndroidPhone_1012490l.apk
	private static String shouzhuAppId = "1012490l";
	
	public static String getShouzhuAppId() {
		return shouzhuAppId;
	}
	
	public static String getDownloadUrl() {
		// The apk name is formed from getShouzhuAppId.
		return "https://apk-host.example/appsearch_AndroidPhone_" + getShouzhuAppId() + ".apk";
	}
	
	// 日志服务地址
	public static String getLogUrl() {
		return "http://log-host.example/soleagency/actionlog";
	}
	
	
}
