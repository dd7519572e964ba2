/*
 * Records user actions as flat string maps and stores them in a JSON array under "logList" in one
 * ConfigFile at the log path. It uploads them when Wi-Fi is connected. A report builds an entry,
 * appends it and saves the file, then tries to send. A send posts the whole pending list through
 * LogSender, and its callback drops as many leading entries as were accepted, then tries again if
 * any were. The static sending flag and the lazily created store are shared by all of these steps.
 */
package com.baidu.soleagencysdk.actionlog;

import android.content.Context;

import com.baidu.android.bba.common.util.CommonParam;
import com.baidu.soleagencysdk.appid.AppConfig;
import com.baidu.soleagencysdk.http.LogSender;
import com.baidu.soleagencysdk.util.AppContext;
import com.baidu.soleagencysdk.util.ConfigFile;
import com.baidu.soleagencysdk.util.DeviceInfo;
import com.baidu.soleagencysdk.util.JsonUtil;
import com.baidu.soleagencysdk.util.LogUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志相关的工具
 * 
 * 用于
 * 1. 创建日志内容 （buildParams）
 * 2. 往config文件中添加日志（appendLog）
 * 3. 往config文件中删除日志（removeSent）
 * 4. 往服务端发送config文件中的日志（sendPending）
 * 
 * 暴露的公共接口
 * 1. 记录日志 static void report（以及其变体）
 * 
 */
public class ActionLog {
	
	public static void report(int actionID) {
		reportTagged(actionID, null);
	}
	
	public static void reportTagged(int actionID, String tag) {
		// The entry is saved before any send attempt, so it stays queued when canSend is false and
		// goes out with a later report.
		HashMap<String, String> item = buildParams(actionID, tag);
		appendLog(item);
		sendIfAllowed();
	}
	
	// 当符合条件时，尽量发送已经记录的日志
	// 当不符合条件时，啥也不管，等着
	private static void sendIfAllowed() {
		if (canSend()) {
			sendPending();
		}
	}
	
	// 自动获取某些参数，生成一个validItem
	public static HashMap<String, String> buildParams(int actionID, String tag) {
		Context context = AppContext.getContext();
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		// Any put can throw from the device lookups; the catch keeps the keys added before the
		// failure, so the returned map can be partial rather than null.
		try {
			params.put("actionID", String.valueOf(actionID));
			params.put("actionTag", tag);

			params.put("appid", AppConfig.getAppId());
			// The datetime is in whole seconds, e.g. 12345 ms gives "12".
			params.put("datetime", String.valueOf(System.currentTimeMillis() / 1000));
			params.put("mac", DeviceInfo.getMacAddress(context));
			params.put("cuid", CommonParam.getCUID(context));
			params.put("ver", DeviceInfo.getVersion());
			params.put("screen", DeviceInfo.getScreenSize(context, "x"));
			params.put("device", DeviceInfo.getDeviceModel());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return params;
	}
	
	private static ConfigFile store = null;
	
	/**
	 * The path is read only on first use, and every later call shares the same ConfigFile and its
	 * in-memory JSON.
	 */
	private static ConfigFile getStore() {
		if (store == null) {
			store = new ConfigFile(AppConfig.getLogPath());
		}
		return store;
	}
	
	// 往meta文件中添加一个validItem
	private static void appendLog(HashMap<String, String> logItem) {
		ConfigFile store = getStore();
		
		JSONObject logJson = new JSONObject(logItem);
		LogUtil.log("add log " + LogUtil.format(logJson));
		
		JSONObject configJson = store.getJson();
		JSONArray logList = configJson.optJSONArray("logList");
		// The first append creates the array and attaches it to the config JSON, so the saved file
		// contains it.
		if (logList == null) {
			logList = new JSONArray();
			JsonUtil.put(configJson, "logList", logList);
		}
		
		logList.put(logJson);
		store.save();
	}
	
	// 从meta文件中删除前面保存的日志记录
	// 保留（全部-sendCount）条记录
	private static void removeSent(int sendCount) {
		// A zero or negative count leaves the file untouched.
		if (sendCount <= 0) {
			return;
		}
		
		ConfigFile store = getStore();
		
		JSONObject configJson = store.getJson();
		JSONArray logArray = JsonUtil.optArray(configJson, "logList");
		if (logArray != null) {
			
			int removeCount = sendCount;
			// The count is clamped to what is stored: if 5 were acknowledged but only 3 are
			// stored, all 3 go and the list ends up empty.
			if (removeCount > logArray.length()) {
				removeCount = logArray.length();
			}
			
			// The list is rebuilt from index removeCount on, so entries appended during an upload
			// sit at the tail and survive. For example, with 4 stored and 2 sent, the entries at
			// indexes 2 and 3 are kept.
			JSONArray newArray = new JSONArray();
			try {
				for (int i = removeCount; i < logArray.length(); ++i) {
					newArray.put(logArray.get(i));
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			JsonUtil.put(configJson, "logList", newArray);
			
			store.save();
			
			LogUtil.log("remove the first " + sendCount + " log record");
		}
	}
	
	////////////////////////////////////////////
	
	private static boolean sending = false;
	
	// 判断当前是否可以发送日志
	private static boolean canSend() {
		Context context = AppContext.getContext();
		// Both Wi-Fi and no upload in flight are required.
		boolean flag = (DeviceInfo.isWifiConnected(context) && !sending);
		
		LogUtil.log("can send log?  " + flag);
		return flag;
	}
	
	// 发送日志，发送后删除已发送的部分
	private static void sendPending() {
		ConfigFile store = getStore();
		JSONObject configJson = store.getJson();
		JSONArray logArray = JsonUtil.optArray(configJson, "logList");
		if (logArray == null || logArray.length() == 0) {
			
			LogUtil.log("there's no log left");
			return;
		}
		
		// The flag is set before LogSender.send, so a report arriving during the upload does not
		// start a second one. It stays true until the callback below runs.
		sending = true;
		LogSender.send(logArray, new LogSender.Callback() {
			
			@Override
			public void onSendResult(int error_no, String error_msg, int send_count) {
				LogUtil.log("send log result: error_no " + error_no
						+ " error_msg " + error_msg 
						+ " send count " + send_count);
				// 删除send_count条
				if (send_count > 0) {
					removeSent(send_count);
				}
				sending = false;
				
				// 本次发送结束，有日志被接收时判断是否继续往后发送；
				// 未被接收（服务端拒绝或无法连接）时不立即重发，等下一次记录日志
				if (send_count > 0) {
					// Sending continues only while the server accepts entries. After a failure or
					// zero accepted, the next report triggers the retry instead of an immediate
					// resend.
					sendIfAllowed();
				}
			}
		});
	}
	
}
