/*
 * Wraps org.json calls so callers don't handle JSONException. put logs any failure, and optArray
 * gives null for a null object or a key that does not hold an array.
 */
package com.baidu.soleagencysdk.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 操作，不抛出异常
 */
public class JsonUtil {

    public static void put(JSONObject json, String key, Object value) {
        try {
            // A null key or a non-finite number makes put throw, and then json is left unchanged.
            // A null value removes the key.
            json.put(key, value);
        } catch (JSONException e) {
            LogUtil.logException(e);
        }
    }

    /**
     * @return key 对应的数组；json 为 null 或没有该数组时返回 null
     */
    public static JSONArray optArray(JSONObject json, String key) {
        return (json != null ? json.optJSONArray(key) : null);
    }
}
