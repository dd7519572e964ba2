/*
 * Receives the download-complete and package-added broadcasts that ApkDownloader registers it for
 * and routes each one back to the ApkDownloader singleton. DownloadCallback is the interface
 * callers pass to startDownload to hear about each stage.
 */
package com.baidu.soleagencysdk.ui;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.soleagencysdk.appid.AppConfig;
import com.baidu.soleagencysdk.downloadapk.ApkDownloader;
import com.baidu.soleagencysdk.util.LogUtil;

public class CompleteReceiver extends BroadcastReceiver {

    /**
     * 下载与安装过程的回调
     */
    public interface DownloadCallback {
        /**
         * onDownloaded fires when the download completes; onInstalled and onFinished then fire
         * back to back on install. Each receives the extend object given to startDownload.
         */
        void onDownloaded(Object extend);

        void onInstalled(Object extend);

        void onFinished(Object extend);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String appId = AppConfig.getAppId();

        // While AppConfig has no app id, every broadcast is dropped.
        if (null == appId || appId.length() <= 0 || null == intent) {
            LogUtil.log("invalid appid or intent!");

            return;
        }

        String action = intent.getAction();

        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            String packageName = getPackageNameFromIntent(intent);
            // Only installs of this one fixed package reach handleInstalled; other packages are
            // ignored even if they were recorded.
            if (packageName.equals("com.baidu.appsearch")) {
                ApkDownloader.getInstance().handleInstalled(packageName);
            }
        } else if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // If the extra is missing, -1 is passed, and onDownloadComplete returns false unless a
            // record has that id.
            ApkDownloader.getInstance().onDownloadComplete(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
        }
    }

    // 去掉 data 中的 "package:" 前缀, 得到包名
    private String getPackageNameFromIntent(Intent intent) {
        String packageName = "";

        if (intent != null) {
            packageName = intent.getDataString();
        }

        // "package:" is 8 characters, so "package:com.example.app" yields "com.example.app"; null
        // data or data of 8 characters or fewer gives "".
        if (packageName != null && packageName.length() > 8) {
            return packageName.substring(8);
        }

        return "";
    }
}
