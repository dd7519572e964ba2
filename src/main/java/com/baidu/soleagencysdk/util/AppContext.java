/*
 * Holds one process-wide application Context in a static field and derives the app's package name
 * and label from it. setContext must run before getPackageName or getAppName, since both call
 * methods on getContext() directly.
 */
package com.baidu.soleagencysdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 管理 Context
 */
public class AppContext {

    private static Context context = null;

    /**
     * @param ctx 需要保存的 Context
     */
    public static void setContext(Context ctx) {
        // Storing the application context rather than ctx keeps the static field from holding an
        // Activity.
        AppContext.context = ctx.getApplicationContext();
    }

    /**
     * @return Context
     */
    public static Context getContext() {
        return context;
    }

    /**
     * @return String 当前应用的包名
     */
    public static String getPackageName() {
        String packageName = getContext().getPackageName();

        if (packageName == null) {
            packageName = "";
        }

        return packageName;
    }

    /**
     * @return String 应用的名称
     */
    public static String getAppName() {
        try {
            PackageManager packageManager = getContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);

            // Any failure, such as the package lookup throwing NameNotFoundException, is logged
            // and the method returns "".
            return packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            LogUtil.logException(e);
        }

        return "";
    }
}
