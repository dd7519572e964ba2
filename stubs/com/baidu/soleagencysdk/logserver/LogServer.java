/*
 * Stand-in for the SDK's log server, which can't be had here: a small HTTP server on this machine's
 * loopback address (the JDK's com.sun.net.httpserver) that takes the action-log records that
 * LogSender posts. Started with the app ids that it accepts, it keeps the records of each JSON array
 * whose every record carries such an appid and answers {"error_no":0,"error_msg":"ok"}; any other
 * body gets a non-zero error_no and an error_msg, and nothing of it is kept. It answers for
 * whatever host is asked for, so that it can serve as the proxy of the log address.
 */
package com.baidu.soleagencysdk.logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogServer {

    private final Set<String> acceptedAppIds;
    private final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final AtomicInteger requestCount = new AtomicInteger();
    private final HttpServer server;

    public LogServer(String... acceptedAppIds) throws IOException {
        this.acceptedAppIds = new HashSet<>(Arrays.asList(acceptedAppIds));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The records kept so far, in the order they arrived. */
    public List<JSONObject> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** How many requests were answered, taken or not. */
    public int getRequestCount() {
        return requestCount.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String error = null;
        List<JSONObject> records = new ArrayList<>();
        try {
            JSONArray body = new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < body.length() && error == null; i++) {
                JSONObject record = body.getJSONObject(i);
                String appId = record.optString("appid");
                if (acceptedAppIds.contains(appId)) {
                    records.add(record);
                } else {
                    error = "appid not accepted: " + appId;
                }
            }
        } catch (JSONException e) {
            error = "not a JSON array of log records";
        }
        if (error == null) {
            received.addAll(records);
        }

        byte[] answer = ("{\"error_no\":" + (error == null ? 0 : 1)
                + ",\"error_msg\":" + JSONObject.quote(error == null ? "ok" : error) + "}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
        requestCount.incrementAndGet();
    }
}
