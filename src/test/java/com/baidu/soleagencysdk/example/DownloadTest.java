/*
 * Robolectric tests of what happens after 立即安装 (install now). On WiFi the APK download starts at
 * once. On mobile data a warning comes first. With no network, the WiFi settings open until WiFi
 * is up. The WiFi test then follows the download through DownloadManager's completion broadcast
 * and the package-added broadcast, up to the check's completion. Before each test, meta-data is
 * set, downloads left in the ApkDownloader singleton are ended, and HTTP is pointed at a closed
 * port so that records stay readable in the log file.
 */
package com.baidu.soleagencysdk.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.baidu.soleagencysdk.appid.AppConfig;

import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private ActivityController<ExampleActivity> controller;

    @Before
    public void start() throws Exception {
        Host.putMetaData();
        Host.finishOpenDownloads();
        // no log server answers here: the records stay in the log file
        try (ServerSocket closed = new ServerSocket(0)) {
            // Binding port 0 picks a free port, and closing it at once leaves a port nothing
            // listens on. Log posts then fail locally and never reach the network.
            Host.proxyTo(closed.getLocalPort());
        }
    }

    @After
    public void destroy() {
        // Every test calls open, so controller is always set by the time this runs.
        controller.destroy();
    }

    private ExampleActivity open() {
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        return controller.get();
    }

    private static void click(String button) {
        assertTrue(Host.dialog().isShowing());
        assertEquals(button, Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Idling the main looper runs whatever the click posted, so the next dialog or download
        // exists before the caller asserts.
        Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void broadcast(Intent intent) {
        // The broadcast is only delivered when the main looper runs, so it is idled to let the
        // SDK's receivers finish before this returns.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class));
    }

    private static void assertDownloadStartedWithInstallPrompt() {
        // Expects exactly one request, to AppConfig's download URL, and that URL must use https.
        assertEquals(1, downloads().getRequestCount());
        assertEquals(Uri.parse(AppConfig.getDownloadUrl()), shadowOf(downloads().getRequest(0)).getUri());
        assertEquals("https", shadowOf(downloads().getRequest(0)).getUri().getScheme());
        assertTrue(Host.dialog().isShowing());
        // The prompt asks the user to install the assistant and then continue.
        assertEquals("请安装百度手机助手后，继续使用", shadowOf(Host.dialog()).getMessage().toString());
    }

    private static String lastLogged() throws Exception {
        List<String> actions = Host.loggedActions();
        return actions.get(actions.size() - 1);
    }

    @Test
    public void onWifiTheDownloadAndInstallCompleteTheCheck() throws Exception {
        Host.connect(ConnectivityManager.TYPE_WIFI);
        ExampleActivity activity = open();

        click("立即安装");
        assertDownloadStartedWithInstallPrompt();
        AlertDialog prompt = Host.dialog();

        click("已完成安装");
        // Clicking 已完成安装 (installation done) before the package exists keeps the prompt open and
        // shows a toast saying the assistant was not detected.
        assertTrue(prompt.isShowing());
        assertEquals("未检测到百度手机助手", ShadowToast.getTextOfLatestToast());

        List<String> logged = Host.loggedActions();
        // A completion with another id (7) must change nothing in the log.
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        assertEquals(logged, Host.loggedActions());

        // The first download enqueued in a test gets id 0, so this completion is ours. It logs
        // 2010, but the check keeps waiting for the install.
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        assertEquals("2010", lastLogged());
        assertTrue(prompt.isShowing());
        assertEquals(0, activity.completions);

        // Only the package-added broadcast for com.baidu.appsearch closes the prompt, logs 2011
        // and calls the completion exactly once.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.baidu.appsearch")));
        assertFalse(prompt.isShowing());
        assertEquals("2011", lastLogged());
        assertEquals(1, activity.completions);
    }

    @Test
    public void onMobileDataTheWifiPromptComesFirst() {
        Host.connect(ConnectivityManager.TYPE_MOBILE);
        open();

        click("立即安装");
        // On mobile data, 立即安装 (install now) does not download yet. The next button, 继续下载
        // (continue download), does.
        assertEquals(0, downloads().getRequestCount());
        click("继续下载");
        assertDownloadStartedWithInstallPrompt();
    }

    @Test
    public void withNoNetworkTheSettingsOpenUntilWifiIsUp() {
        // null makes no network the active one.
        Host.connect(null);
        ExampleActivity activity = open();

        click("立即安装");
        AlertDialog noNetwork = Host.dialog();
        click("网络配置");
        // While still offline, 网络配置 (network settings) opens WiFi settings and leaves the same
        // dialog showing.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertSame(noNetwork, Host.dialog());
        assertEquals(0, downloads().getRequestCount());

        Host.connect(ConnectivityManager.TYPE_WIFI);
        click("网络配置");
        // Once WiFi is up, the same button dismisses the no-network dialog and goes straight to
        // the download.
        assertNotSame(noNetwork, Host.dialog());
        assertFalse(noNetwork.isShowing());
        assertDownloadStartedWithInstallPrompt();
    }
}
