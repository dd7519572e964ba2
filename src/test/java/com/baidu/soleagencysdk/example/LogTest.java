/*
 * Robolectric tests of how action-log records reach a LogServer on the loopback address. Each test
 * starts the server with the app ids it accepts, proxies HTTP to it, sets the network type and
 * launches ExampleActivity, whose check logs 2001 and 2003. Sending runs apart from the test
 * thread, so the tests poll or sleep before they assert. On WiFi, all pending records are sent and
 * removed from the log file. A refused batch is posted once and kept. Off WiFi, nothing is posted.
 */
package com.baidu.soleagencysdk.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.ConnectivityManager;

import com.baidu.soleagencysdk.actionlog.ActionLog;
import com.baidu.soleagencysdk.logserver.LogServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private ActivityController<ExampleActivity> controller;
    private LogServer server;

    @Before
    public void start() {
        Host.putMetaData();
    }

    @After
    public void stop() {
        // check sets both fields, and every test calls check first.
        controller.destroy();
        server.stop();
    }

    /** The check runs, and so reports 2001 and 2003, with the log server at the given app ids. */
    private void check(int network, String... acceptedAppIds) throws Exception {
        // Each test gets a fresh server on a free port. Through the proxy, the log post reaches
        // this server whatever the log URL's host is.
        server = new LogServer(acceptedAppIds);
        Host.proxyTo(server.getPort());
        Host.connect(network);
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
    }

    /** Waits, 10 s at most, for what HttpRequest's own thread does. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is polled every 20 ms until it holds or 10,000 ms have passed.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // the log file is being written
            }
        }
        fail("timed out");
    }

    /**
     * Gives the action ids of the records the server kept, in arrival order. A refused batch adds
     * nothing.
     */
    private List<String> receivedActions() {
        List<String> actions = new ArrayList<>();
        for (JSONObject record : server.getReceived()) {
            actions.add(record.optString("actionID"));
        }
        return actions;
    }

    @Test
    public void onWifiEveryPendingRecordReachesTheServerAndLeavesTheLogFile() throws Exception {
        check(ConnectivityManager.TYPE_WIFI, Host.APP_ID);
        // Reported after launch, so it is pending together with the check's records.
        ActionLog.report(2012);

        // The test is done only when 2012 has arrived and the log file's list is empty, which
        // shows that sent records leave the file.
        waitFor(() -> receivedActions().contains("2012") && Host.logList().length() == 0);
        List<String> actions = receivedActions();
        // Only the last three are compared, and they must be the check's two records followed by
        // 2012, in that order.
        assertEquals(List.of("2001", "2003", "2012"), actions.subList(actions.size() - 3, actions.size()));
        JSONObject record = server.getReceived().get(server.getReceived().size() - 1);
        assertEquals(Host.APP_ID, record.getString("appid"));
        // The sent record carries the meta-data appid and each of these device fields.
        for (String field : new String[] {"datetime", "mac", "cuid", "ver", "screen", "device"}) {
            assertTrue(field, record.has(field));
        }
    }

    @Test
    public void recordsThatTheServerRefusesAreAskedOnceAndStay() throws Exception {
        // The server accepts only "another-app", so it refuses every batch from this app.
        check(ConnectivityManager.TYPE_WIFI, "another-app");

        waitFor(() -> server.getRequestCount() == 1);
        // Waits another 300 ms to show that the refusal is not followed by another post.
        Thread.sleep(300);
        assertEquals(1, server.getRequestCount());
        assertTrue(server.getReceived().isEmpty());
        // The refused records are still in the log file.
        assertTrue(Host.loggedActions().containsAll(List.of("2001", "2003")));
    }

    @Test
    public void offWifiNothingIsSent() throws Exception {
        check(ConnectivityManager.TYPE_MOBILE, Host.APP_ID);
        // Even a new report after launch makes no post while the network is mobile data.
        ActionLog.report(2012);

        Thread.sleep(300);
        assertEquals(0, server.getRequestCount());
        assertTrue(Host.loggedActions().containsAll(List.of("2001", "2003", "2012")));
    }
}
