/*
 * Test helpers that play the host app's side of the SDK: manifest meta-data, the active network,
 * an HTTP proxy, leftover downloads, and reading the latest dialog and the log file. Everything
 * they touch is global (Robolectric's application, JVM system properties and the ApkDownloader
 * singleton), so tests call them before building the activity.
 */
package com.baidu.soleagencysdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.baidu.soleagencysdk.appid.AppConfig;
import com.baidu.soleagencysdk.downloadapk.ApkDownloader;
import com.baidu.soleagencysdk.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the tests need of the app that hosts the SDK: its manifest's meta-data and its log file.
 */
public class Host {

    /**
     * LogTest also expects this value as the appid of every record the server receives.
     */
    public static final String APP_ID = "test-app";

    /** BDAPPID and BDAPPKEY, as the app's manifest would give them. */
    public static void putMetaData() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("BDAPPID", APP_ID);
        metaData.putString("BDAPPKEY", "test-key");
        // The meta-data is written straight into the stored package info of the app's own package,
        // where the application info holds it.
        shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
    }

    /** The SDK's dialog that showed last. */
    public static AlertDialog dialog() {
        // Robolectric keeps only the latest dialog. A test that checks an earlier dialog later
        // must keep its own reference, as DownloadTest does.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Makes WiFi or mobile data (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE) or, with null, no network the active one. */
    public static void connect(Integer type) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The info is CONNECTED and available, so isConnected is true for the chosen type, with
        // subtype 0.
        shadowOf(manager).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Sends the JVM's http through a proxy on this machine, so that the log server's host is not looked up. */
    public static void proxyTo(int port) {
        // Java's default proxy selector reads these properties for http URLs, so every http
        // request goes to this port whatever its host. The properties last for the JVM's lifetime,
        // so the next test keeps this proxy unless it sets another.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * Ends the downloads that earlier tests left in ApkDownloader, which outlives a test, since
     * Robolectric's download ids start again from 0 in each test.
     */
    public static void finishOpenDownloads() {
        // The loop runs while onDownloadComplete(0) returns true, each time reporting the
        // assistant as installed.
        while (ApkDownloader.getInstance().onDownloadComplete(0)) {
            ApkDownloader.getInstance().handleInstalled("com.baidu.appsearch");
        }
    }

    /** The records of the log file (AppConfig.getLogPath()). */
    public static JSONArray logList() throws Exception {
        String content = FileUtil.read(AppConfig.getLogPath());
        // A missing file is read as {} and so gives null, and a file without logList also gives
        // null.
        return new JSONObject(content == null ? "{}" : content).optJSONArray("logList");
    }

    /** The actionIDs of the log file's records, in order. */
    public static List<String> loggedActions() throws Exception {
        List<String> actions = new ArrayList<>();
        JSONArray logList = logList();
        // A null list gives an empty list of actions. A record without actionID makes getString
        // throw.
        for (int i = 0; logList != null && i < logList.length(); i++) {
            actions.add(logList.getJSONObject(i).getString("actionID"));
        }
        return actions;
    }
}
