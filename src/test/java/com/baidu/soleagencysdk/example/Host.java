package com.baidu.soleagencysdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.baidu.soleagencysdk.appid.AppConfig;
import com.baidu.soleagencysdk.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the tests need of the app that hosts the SDK: its manifest's meta-data and its log file.
 */
public class Host {

    public static final String APP_ID = "test-app";

    /** BDAPPID and BDAPPKEY, as the app's manifest would give them. */
    public static void putMetaData() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("BDAPPID", APP_ID);
        metaData.putString("BDAPPKEY", "test-key");
        shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
    }

    /** The records of the log file (AppConfig.getLogPath()). */
    public static JSONArray logList() throws Exception {
        String content = FileUtil.read(AppConfig.getLogPath());
        return new JSONObject(content == null ? "{}" : content).optJSONArray("logList");
    }

    /** The actionIDs of the log file's records, in order. */
    public static List<String> loggedActions() throws Exception {
        List<String> actions = new ArrayList<>();
        JSONArray logList = logList();
        for (int i = 0; logList != null && i < logList.length(); i++) {
            actions.add(logList.getJSONObject(i).getString("actionID"));
        }
        return actions;
    }
}
