// Stand-in for the MD hybrid engine's module helper (the engine is its maker's and not served).
package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class MDModlueUtil {

    private static Application watched;
    private static int resumed;

    public static void log(String msg) {
        Log.d("MDModule", msg);
    }

    /** Counts the app's resumed activities from here on; MDMainActivity starts it. */
    public static void watch(Application app) {
        if (app == watched) {
            return;
        }
        watched = app;
        resumed = 0;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) { resumed++; }
            @Override public void onActivityPaused(Activity activity) { resumed--; }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    public static boolean isAppForeground() {
        return resumed > 0;
    }

    /** The JSON text of the entry name in the app's assets/Config.json, or null. */
    public static String getThirdConfigInfo(String name, Context context) {
        try (InputStream in = context.getAssets().open("Config.json")) {
            JSONObject entry = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONObject(name);
            return entry == null ? null : entry.toString();
        } catch (IOException | JSONException e) {
            log("Config.json: " + e);
            return null;
        }
    }
}
