/*
 * Stand-in for the maker's device-id library (CommonParam of com.baidu.android.bba.common.util),
 * which can't be had here. It gives the device's own id, its ANDROID_ID, and "" where the device
 * has none, so that callers never see an exception.
 */
package com.baidu.android.bba.common.util;

import android.content.Context;
import android.provider.Settings;

public class CommonParam {

    public static String getCUID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return (androidId != null ? androidId : "");
    }
}
