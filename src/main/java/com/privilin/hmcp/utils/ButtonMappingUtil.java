package com.privilin.hmcp.utils;

import com.alibaba.fastjson.JSON;
import com.privilin.hmcp.beans.ButtonMappings;
import com.privilin.hmcp.beans.PointCoord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads a game's key maps from the server's meta infos. A gamepad map is
 * {"version": v, "buttonMappingsList": [{"mappingName": n, "buttonA": {...}, ..., "mapping": [point, ...]}]};
 * without a version the fixed ButtonMappings fields apply, with one the "mapping" points keyed
 * by keyCode (999 left stick, 998 right stick, 993 direction pad). A keyboard map is
 * {"mapping": [point, ...]} keyed by Android key code (888 the stick that WASD moves). A point is
 * a PointCoord in JSON; keyType "fire" and "sightBead" mark the mouse's fire and sight-bead keys.
 */
public class ButtonMappingUtil {
    private String version;
    private ButtonMappings buttonMapping;
    private final ConcurrentHashMap<Integer, PointCoord> mappingEventMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, PointCoord> keyboardEventMap = new ConcurrentHashMap<>();
    private JSONArray keyboardMapping = new JSONArray();
    public PointCoord mFireCoord;
    public PointCoord mSightbBeadCoord;

    public void initButtonMappings(String gameJson) {
        try {
            JSONObject root = new JSONObject(StringUtils.replaceSpecialStr(gameJson));
            version = root.optString("version", "");
            JSONObject first = root.getJSONArray("buttonMappingsList").getJSONObject(0);
            buttonMapping = JSON.parseObject(first.toString(), ButtonMappings.class);
            readPoints(first.optJSONArray("mapping"), mappingEventMap);
        } catch (JSONException e) {
            LogUtils.e("ButtonMappingUtil", "initButtonMappings " + e);
        }
    }

    public void initKeyboardMappings(String keyboardJson) {
        try {
            keyboardMapping = new JSONObject(StringUtils.replaceSpecialStr(keyboardJson)).getJSONArray("mapping");
            readPoints(keyboardMapping, keyboardEventMap);
        } catch (JSONException e) {
            LogUtils.e("ButtonMappingUtil", "initKeyboardMappings " + e);
        }
    }

    private void readPoints(JSONArray array, ConcurrentHashMap<Integer, PointCoord> target) throws JSONException {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            PointCoord point = JSON.parseObject(item.toString(), PointCoord.class);
            target.put(point.keyCode, point);
            String keyType = item.optString("keyType");
            if ("fire".equals(keyType)) mFireCoord = point;
            if ("sightBead".equals(keyType)) mSightbBeadCoord = point;
        }
    }

    public String getVersion() {
        return version;
    }

    public ButtonMappings getButtonMapping() {
        return buttonMapping;
    }

    public ConcurrentHashMap<Integer, PointCoord> getMappingEventMap() {
        return mappingEventMap;
    }

    public ConcurrentHashMap<Integer, PointCoord> getKeyboardEventMap() {
        return keyboardEventMap;
    }

    /**
     * The keys of a map for the app's key-map screen: type 0 the gamepad buttons, 1 the direction
     * pad (from buttonMappingsObject), 2 the keyboard keys.
     */
    public JSONArray getKeymappingList(JSONObject buttonMappingsObject, int type) throws JSONException {
        JSONArray list = new JSONArray();
        if (type == 2) {
            for (int i = 0; i < keyboardMapping.length(); i++) list.put(keyboardMapping.get(i));
            return list;
        }
        String[] names = type == 0
                ? new String[]{"buttonA", "buttonB", "buttonX", "buttonY", "buttonL1", "buttonL2", "buttonR1", "buttonR2", "trackBallL", "trackBallR"}
                : new String[]{"buttonUp", "buttonDown", "buttonLeft", "buttonRight", "buttonDirection"};
        for (String name : names) {
            JSONObject point = buttonMappingsObject.optJSONObject(name);
            if (point != null) list.put(new JSONObject().put("name", name).put("point", point));
        }
        return list;
    }
}
