package com.pelronor.hybird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The page's side of the engine: MDMainActivity's MDWebview, and the last call it got. */
public class Page {

    public final ActivityController<MDMainActivity> controller = Robolectric.buildActivity(MDMainActivity.class).setup();
    public final MDMainActivity activity = controller.get();
    public final MDWebview webview = activity.getWebview();

    /** The last page function called, e.g. "MDEngine.callback", and its arguments. */
    public String function() {
        String js = shadowOf(webview).getLastEvaluatedJavascript();
        return js == null ? null : js.substring(0, js.indexOf('('));
    }

    public JSONArray args() throws JSONException {
        ShadowLooper.idleMainLooper();
        String js = shadowOf(webview).getLastEvaluatedJavascript();
        return js == null ? null : new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.length() - 1) + "]");
    }

    /** The data of the last reply, asserting that it went to callbackId without an error. */
    public String data(String callbackId) throws JSONException {
        JSONArray args = args();
        assertEquals("MDEngine.callback", function());
        assertEquals(callbackId, args.getString(0));
        assertTrue(args.isNull(2));
        return args.getString(1);
    }

    /** The error of the last reply to callbackId. */
    public String error(String callbackId) throws JSONException {
        JSONArray args = args();
        assertEquals(callbackId, args.getString(0));
        return args.getString(2);
    }
}
