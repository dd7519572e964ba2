/*
 * Tells whether the app's context sees a connected active network of any type. The package-private
 * lookup is also used by DeviceInfo's WiFi check.
 */
package com.baidu.soleagencysdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetworkUtil {

    /**
     * @return 当前是否有已连接的网络（任何类型）
     */
    public static boolean isNetworkAvailable() {
        // Before AppContext holds a context, this is false.
        NetworkInfo info = getActiveNetworkInfo(AppContext.getContext());
        return info != null && info.isConnected();
    }

    static NetworkInfo getActiveNetworkInfo(Context context) {
        // A null context or a missing ConnectivityManager gives null, and both callers read that
        // as offline.
        if (context == null) {
            return null;
        }

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null ? manager.getActiveNetworkInfo() : null);
    }
}
