/*
 * Starts APK downloads through the system DownloadManager and keeps one in-memory record per
 * enqueued download, holding its id, package name, callback and extra object. CompleteReceiver is
 * registered on the application context and forwards two kinds of broadcast. A download-complete
 * broadcast goes to onDownloadComplete, which marks the matching record as loaded and calls
 * onDownloaded. A package-added broadcast goes to handleInstalled, which calls onInstalled and
 * onFinished for loaded records of that package and then removes them. A record must therefore be
 * marked complete before an install event acts on it.
 */
package com.baidu.soleagencysdk.downloadapk;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import com.baidu.soleagencysdk.ui.CompleteReceiver;
import com.baidu.soleagencysdk.ui.CompleteReceiver.DownloadCallback;
import com.baidu.soleagencysdk.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * APK 包下载管理器
 */
public class ApkDownloader {

    /**
     * Each map uses the string keys KEY_DOWNLOAD_ID (a boxed Long), KEY_PACKAGE_NAME, KEY_CALLBACK
     * and KEY_EXTEND, and gains KEY_HAS_LOADED once its download completes; the list is created
     * lazily by getRecords.
     */
    private ArrayList<HashMap<String, Object>> records;

    /**
     * The application context that CompleteReceiver is registered on; null until the first download.
     */
    private Context receiverContext;

    /**
     * Holder idiom: INSTANCE is built when this nested class is first loaded, which happens on the
     * first getInstance call, and JVM class initialization guards that step.
     */
    private static class SingletonHolder {

        private static ApkDownloader INSTANCE = new ApkDownloader();
    }

    /**
     * 单例模式, 获取instance实例
     */
    private ApkDownloader() {
    }

    public static ApkDownloader getInstance() {
        return ApkDownloader.SingletonHolder.INSTANCE;
    }

    /**
     * 开始下载指定的 APK 包
     *
     * @param ct          Context
     * @param apkUrl      链接地址
     * @param packageName 包名
     * @param callback    回调
     */
    public void startDownload(Context ct, String apkUrl, String packageName, DownloadCallback callback, Object extend) {
        DownloadManager downloadManager = (DownloadManager) ct.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));

        // 设置下载路径和文件名
        String dir_hiyo = "appX.DownloadApp.hiyo";
        // If storage is not mounted or the directory cannot be made, no destination is set and
        // DownloadManager picks its own location, so the file is not named packageName.apk.
        if (FileUtil.isExternalStorageMounted() && ensureDirectory(dir_hiyo)) {
            request.setDestinationInExternalPublicDir(dir_hiyo, packageName + ".apk");
        }

        // 在系统下载管理界面中显示
        request.setVisibleInDownloadsUi(true);

        // enqueue returns the id that later arrives in the completion broadcast, and the record is
        // keyed on that id.
        long id = downloadManager.enqueue(request);

        this.addRecord(id, packageName, callback, extend);
        // The application context is used so the receiver is not tied to the calling component;
        // repeat calls with the same context skip registration.
        this.registerReceiver(ct.getApplicationContext());
    }

    /**
     * 在 Application 上注册 CompleteReceiver (只注册一次), 接收下载完成和应用安装事件
     */
    private void registerReceiver(Context app) {
        // Reference comparison: every caller passes ct.getApplicationContext(), so within one
        // process the receiver is normally registered only once.
        if (app == this.receiverContext) {
            return;
        }

        CompleteReceiver receiver = new CompleteReceiver();
        app.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        IntentFilter packageAdded = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a package: URI, so the filter must declare that scheme to
        // match them.
        packageAdded.addDataScheme("package");
        app.registerReceiver(receiver, packageAdded);

        this.receiverContext = app;
    }

    /**
     * 处理下载完成事件
     *
     * @param id
     * @return true - 这个 id 在下载记录中, 否则 - 不在
     */
    public boolean onDownloadComplete(long id) {
        boolean ret = false;
        HashMap<String, Object> d;
        ArrayList<HashMap<String, Object>> array = this.getRecords();

        // The loop breaks at the first matching id, so each completion marks one record; an id
        // with no record, such as the receiver's -1 default, returns false.
        for (int i = 0; i < getRecords().size(); i++) {
            d = array.get(i);
            Long recordId = (Long) d.get("KEY_DOWNLOAD_ID");

            // recordId is unboxed here, so this compares values, not Long references.
            if (recordId != id) {
                continue;
            }

            // This flag is what handleInstalled checks; the record stays in the list until its
            // install is seen.
            d.put("KEY_HAS_LOADED", true);

            // 找到它，就表示找到
            ret = true;
            DownloadCallback cb = (DownloadCallback) d.get("KEY_CALLBACK");

            if (cb != null) {
                Object extend = d.get("KEY_EXTEND");
                cb.onDownloaded(extend);
            }

            break;
        }

        return ret;
    }

    /**
     * 处理应用安装完成事件
     *
     * @param packageName
     * @return true - 找到了下载记录, 否则 - 没有找到
     */
    public boolean handleInstalled(String packageName) {
        boolean ret = false;
        HashMap<String, Object> d = null;
        ArrayList<HashMap<String, Object>> array = this.getRecords();

        for (int i = 0; i < array.size(); i++) {
            d = array.get(i);

            String packName = (String) d.get("KEY_PACKAGE_NAME");
            Object obj_hasLoaded = d.get("KEY_HAS_LOADED");

            // A record whose download has not completed has no KEY_HAS_LOADED entry, so it
            // defaults to false and is skipped.
            Boolean hasLoaded = obj_hasLoaded != null ? (Boolean) obj_hasLoaded : false;

            // 我只处理「已下载」的应用安装
            if (!packName.equals(packageName) || !hasLoaded) {
                continue;
            }

            DownloadCallback cb = (DownloadCallback) d.get("KEY_CALLBACK");

            if (cb != null) {
                Object extend = d.get("KEY_EXTEND");
                cb.onInstalled(extend);
                cb.onFinished(extend);
            }

            // 找到它，就表示找到
            ret = true;

            // Unlike onDownloadComplete, the loop continues, so every loaded record for this
            // package is reported and removed; for example, two completed downloads of the same
            // package both get callbacks.
            array.remove(i);
            // 移除后下标回退, 以免跳过下一条记录
            i--;
        }

        return ret;
    }

    /**
     * 确保指定的目录是可用的
     *
     * @param dir
     * @return true - 目录存在或创建完成, 否则 - 不可用
     */
    private boolean ensureDirectory(String dir) {
        File folder = Environment.getExternalStoragePublicDirectory(dir);

        // mkdirs runs only when the path is missing or is not a directory, and its false result
        // makes the method report the directory as unusable.
        return ((folder.exists() && folder.isDirectory()) || folder.mkdirs());
    }

    /**
     * @return 下载记录列表, 首次使用时创建
     */
    private ArrayList<HashMap<String, Object>> getRecords() {
        if (this.records == null) {
            this.records = new ArrayList<HashMap<String, Object>>();
        }

        return this.records;
    }

    /**
     * 添加一条记录
     *
     * @param id
     * @param packageName
     * @param cb
     * @param extend
     */
    private void addRecord(long id, String packageName, DownloadCallback cb, Object extend) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("KEY_DOWNLOAD_ID", id);
        map.put("KEY_PACKAGE_NAME", packageName);
        map.put("KEY_CALLBACK", cb);
        map.put("KEY_EXTEND", extend);

        this.getRecords().add(map);
    }
}
