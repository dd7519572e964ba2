/*
 * Posts every record of the given list as one JSON array to AppConfig's log URL, then turns the
 * reply into an error number, a message and an accepted count for the caller. The callback is
 * called from inside HttpRequest's response listener.
 */
package com.baidu.soleagencysdk.http;

import com.baidu.soleagencysdk.appid.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 向日志服务发送日志记录
 */
public class LogSender {

	public interface Callback {
		/**
		 * @param error_no 0 - 成功, 否则 - 失败
		 * @param error_msg 服务端返回的信息
		 * @param send_count 服务端接收的记录条数（失败时为0）
		 */
		void onSendResult(int error_no, String error_msg, int send_count);
	}

	// 以JSON数组 POST 全部记录，结果交给 callback
	public static void send(final JSONArray logList, final Callback callback) {
		// 只计发送时的条数，等待响应期间追加到 logList 的记录未发送
		final int count = logList.length();
		HttpRequest request = new HttpRequest(AppConfig.getLogUrl());
		request.post(logList.toString(), new HttpRequest.ResponseListener() {

			@Override
			public void onResponse(boolean isSucc, String data) {
				// These defaults describe a failed request: error -1 and a fixed message, so the
				// callback gets a send_count of 0.
				int errorNo = -1;
				String errorMsg = "request failed";

				if (isSucc) {
					try {
						JSONObject result = new JSONObject(data);
						// A body that is not a JSON object, or that has no integer error_no,
						// throws here. The raw body is then reported as invalid, and errorNo stays
						// -1.
						errorNo = result.getInt("error_no");
						errorMsg = result.optString("error_msg");
					} catch (Exception e) {
						errorMsg = "invalid response: " + data;
					}
				}

				// The count is passed on only when error_no is 0. For example, 5 records posted
				// and an error_no of 0 give 5, while an error_no of 1 gives 0.
				callback.onSendResult(errorNo, errorMsg, (errorNo == 0 ? count : 0));
			}
		});
	}
}
