// Stand-in for the MD hybrid engine's text helper (the engine is its maker's and not served).
package com.pelronor.hybird.md.engine.util;

public class MDTextUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
