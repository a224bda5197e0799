// Stand-in for the MD hybrid engine's web view (the engine is its maker's and not served):
// replies and events reach the page as one call of a page function each.
package com.pelronor.hybird.md.engine.webview;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONObject;

public class MDWebview extends WebView {

    public MDWebview(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    public void callback(String callbackId, String data, String error) {
        toPage("MDEngine.callback(" + quote(callbackId) + "," + quote(data) + "," + quote(error) + ")");
    }

    public void event(String name, String data) {
        toPage("MDEngine.event(" + quote(name) + "," + quote(data) + ")");
    }

    private void toPage(String js) {
        Log.d("MDWebview", js);
        evaluateJavascript(js, null);
    }

    private static String quote(String s) {
        return s == null ? "null" : JSONObject.quote(s);
    }
}
