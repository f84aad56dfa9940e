/*
 * Serializes a status code and its text as a JSON string for the app's status listener.
 */
package com.privilin.hmcp.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the status callbacks that HmcpPlayerListener.HmcpPlayerStatus gets:
 * {"status": code, "data": text}.
 */
public class StatusCallbackUtil {
    public static final String STATUS = "status";
    public static final String DATA = "data";

    public static String getCallbackData(int status, String data) {
        JSONObject object = new JSONObject();
        try {
            object.put(STATUS, status);
            // A null data value is stored as "", because org.json's put with null would drop the
            // "data" key altogether.
            object.put(DATA, data == null ? "" : data);
        } catch (JSONException e) {
            LogUtils.e("StatusCallbackUtil", e.toString());
        }
        return object.toString();
    }
}
