// Stand-in for the MD hybrid engine's JSON helper (the engine is its maker's and not served).
package com.pelronor.hybird.md.engine.util;

import java.util.Map;

import org.json.JSONObject;

public class MDJsonUtil {
    public static String toJson(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }
}
