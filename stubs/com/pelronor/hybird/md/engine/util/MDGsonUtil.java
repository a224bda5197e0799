// Stand-in for the MD hybrid engine's Gson helper (the engine is its maker's and not served).
package com.pelronor.hybird.md.engine.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class MDGsonUtil {
    /** The JSON object's entries; an empty map for text that is not a JSON object. */
    public static HashMap<String, String> jsonToMap(String json) {
        try {
            HashMap<String, String> map = new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
            return map == null ? new HashMap<String, String>() : map;
        } catch (JsonParseException e) {
            return new HashMap<String, String>();
        }
    }
}
