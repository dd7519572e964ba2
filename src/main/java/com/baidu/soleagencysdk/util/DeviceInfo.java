/*
 * Static helpers that read device facts: whether the active network is WiFi, the WiFi MAC, the OS
 * release, the screen size in pixels and the model. Every call reads the system again, and nothing
 * is cached.
 */
package com.baidu.soleagencysdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * 设备信息
 */
public class DeviceInfo {

    /**
     * @return 当前是否通过 WiFi 联网
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = NetworkUtil.getActiveNetworkInfo(context);
        // Only a connected active network of TYPE_WIFI counts. No active network, a disconnected
        // one, or mobile data all give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return WiFi 的 MAC 地址，获取不到时返回 ""
     */
    public static String getMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            // A missing connection info and a null MAC both end in "", the same as the failure
            // path below.
            String mac = (info != null ? info.getMacAddress() : null);
            return (mac != null ? mac : "");
        } catch (Exception e) {
            // Any exception, such as a null WifiManager, is logged and turned into "", so callers
            // never see it.
            LogUtil.logException(e);
            return "";
        }
    }

    /**
     * @return 系统版本
     */
    public static String getVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return 屏幕尺寸（像素），如 "1080x1920"
     */
    public static String getScreenSize(Context context, String separator) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // DisplayMetrics follows the current orientation, so a landscape phone gives "1920x1080".
        // The separator is inserted exactly as given.
        return metrics.widthPixels + separator + metrics.heightPixels;
    }

    /**
     * @return 设备型号
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
