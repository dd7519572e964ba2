/*
 * Wraps one HttpURLConnection request. The constructor fixes the URL with the query parameters
 * appended, and post turns a map or string into a UTF-8 body. send runs execute on a new thread
 * when called from the main looper. execute applies the optional ConnectionConfigurer, writes the
 * body, and reports to the listener stored by post. It reports success only for HTTP 200 with a
 * readable body, and failure for any other code or any exception. The listener is called on
 * whatever thread ran execute.
 */
package com.baidu.soleagencysdk.http;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * HTTP Request封装，包括 url拼接、获取数据、请求头设置等
 * 
 */
public class HttpRequest {
	private String url = "";
	
	public HttpRequest(String url) {
		this(url, null);
	}
	
	public HttpRequest(String url, HashMap<String, String> params) {

		// 拼接其他入参
		this.url = buildUrl(url, params);
	}
	
	// 构造get请求的完成url
	private String buildUrl(String url, HashMap<String, String> params) {
		// With an empty map, the added "?" or "&" is stripped again by the final substring, so the
		// URL is unchanged.
		if (params != null) {
			
			// Picks the separator: "a/b" becomes "a/b?", and "a/b?x=1" becomes "a/b?x=1&".
			if (url.indexOf('?') == -1) {
				url += "?";
			} else {
				url += "&";
			}
			
			// 拼接 params
			try {
				for (String key : params.keySet()) {
					String value = params.get(key);
					// Each pair ends with "&", which is removed after the loop. For example {k: "v
					// w"} on "a/b" gives "a/b?k=v+w", since URLEncoder encodes a space as "+".
					url += key + "=" + URLEncoder.encode(value, "utf-8") + "&";
				}
			} catch (Exception e) {
				// If encoding throws partway, the pairs added so far are kept and the trailing
				// character is still stripped.
				e.printStackTrace();
			}
			
			// 去掉最后面的 &
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}
	
	///////////////////////////////////////////
	
	public void post(HashMap<String, Object> postParams, ResponseListener dataReceiver) {
		// The whole map is sent as a single JSON object body.
		JSONObject obj = new JSONObject(postParams);
		String jsonString = obj.toString();
		
		post(jsonString, dataReceiver);
	}
	
	public void post(String postParams, ResponseListener dataReceiver) {
		// The listener is stored only here, so whatever receives the result of send or execute is
		// the one given to the latest post.
		listener = dataReceiver;

		byte[] data = null;
		try {
			// If encoding fails, data stays null and writeBody sends no body.
			data = postParams.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		send("POST", data);
	}

	///////////////////////////////////////////
	
	public void send(final String method, final byte[] postParams) {
		// 如果在主线程，则开新线程运行。否则，直接运行
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// Android forbids network I/O on the main thread, so the request moves to a new thread
			// there.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					execute(method, postParams);
				}
			}).start();
		} else {
			execute(method, postParams);
		}
	}
	
	public void execute(String method, byte[] postParams) {
		try {
			// 构造URL
			URL requestUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            // The connect and read timeouts are 25 seconds each.
            connection.setConnectTimeout(25 * 1000);
            connection.setReadTimeout(25 * 1000);
            
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            
            // 设置Header
            if (configurer != null) {
            	// The configurer runs before writeBody, because request properties cannot be set
            	// once the output stream is opened.
            	configurer.configure(connection);
            }
            
            // 设置POST数据
            writeBody(postParams, connection);
            
            // 获取响应数据
            int responseCode = connection.getResponseCode();
            // 不返回 200，则为失败
            if (responseCode != HttpURLConnection.HTTP_OK) {
            	// Any code other than 200, including other 2xx codes, counts as failure, and the
            	// body is not read.
            	notifyListener(false, null);
            	return;
            }
            
            String responseData = readResponse(connection);
            // readResponse returns null only when reading threw; an empty body gives "" and still
            // counts as success.
            boolean isSucc = (null != responseData);
            notifyListener(isSucc, responseData);
           
		} catch (Exception e) {
			e.printStackTrace();
			
			notifyListener(false, null);
		}
	}
	
	private void writeBody(byte[] postParams, HttpURLConnection connection) {
		if (postParams != null) {
			OutputStream out = null;
			
			try {
				// Content-Length is taken from the byte count, not the string length.
				connection.setRequestProperty("Content-Length", String.valueOf(postParams.length));
				out = connection.getOutputStream();
				
				out.write(postParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			// Write failures are only printed; execute still goes on to read the response code.
			closeQuietly(out);
		}
	}
	
	private String readResponse(HttpURLConnection connection) {
		String responseData = null;
		
		InputStream in = null;
		InputStreamReader inReader = null;
		BufferedReader reader = null;
		try {
			// 获取结果，并转成字符串
			StringBuilder buffer = new StringBuilder();

		    in = connection.getInputStream();
		    inReader = new InputStreamReader(in, "utf-8");
		    reader = new BufferedReader(inReader);
		   
		    String line;
		    // readLine drops line breaks, so "a\nb" arrives as "ab".
		    while ((line = reader.readLine()) != null) {
		        buffer.append(line);
		    }
		    
		    responseData = buffer.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each stream is closed separately, so those that were opened are closed even if a later
		// wrapper was never created.
		closeQuietly(reader);
		closeQuietly(inReader);
		closeQuietly(in);
		return responseData;
	}
	
	//////////
	public interface ResponseListener {
		/**
		 * @param isSucc 数据获取是否成功
		 * @param data 获取到的数据
		 */
		void onResponse(boolean isSucc, String data);
	}
	
	private ResponseListener listener;
	
	private void notifyListener(boolean isSucc, String data) {
		if (null != listener) {
			listener.onResponse(isSucc, data);
		}
	}
	
	/////////////
	public interface ConnectionConfigurer {
		public void configure(HttpURLConnection connection);
	}
	
	private ConnectionConfigurer configurer;
	
	private void closeQuietly(Closeable obj) {
		if (obj != null) {
			try {
				obj.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
