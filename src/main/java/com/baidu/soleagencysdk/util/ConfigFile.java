/*
 * Wraps one JSON object persisted as text at a fixed file path. The constructor ensures the parent
 * directory exists and then loads the file. getJson exposes the live object for edits, and save
 * writes its current text back.
 */
package com.baidu.soleagencysdk.util;

import android.util.Log;

import java.io.File;

import org.json.JSONObject;

public class ConfigFile {
    private String path;
    private JSONObject json;

    public ConfigFile(String filePath) {
        path = filePath;
        File f = new File(filePath);

        // A failure to create the directory is only logged, and load still runs.
        if (!f.getParentFile().exists()) {
            if (!f.getParentFile().mkdirs()) {
                Log.w("ConfigureUtil", "create file " + filePath + " fail!");
            }
        }

        load();
    }

    // 从文件读取配置
    public void load() {
        String fileContent = FileUtil.read(path);
        // A null or empty read is treated as an empty object.
        if (fileContent == null || fileContent.isEmpty()) {
            fileContent = "{}";
        }

        JSONObject obj;

        try {
            obj = new JSONObject(fileContent);
        } catch (Exception e) {
            e.printStackTrace();

            // 解析配置文件失败
            obj = new JSONObject();
        }

        json = obj;
    }

    public JSONObject getJson() {
        return json;
    }

    // 保存到文件
    public boolean save() {
        String content = json.toString();
        return FileUtil.write(path, content);
    }
}
