// Stand-in for the MD hybrid engine's host activity (the engine is its maker's and not served):
// it shows an MDWebview and hands activity results to the module registered for them.
package com.pelronor.hybird.md.engine.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

public class MDMainActivity extends Activity {

    private MDWebview webview;
    private MDModule resultModule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MDModlueUtil.watch(getApplication());
        webview = new MDWebview(this);
        setContentView(webview);
    }

    public MDWebview getWebview() {
        return webview;
    }

    public void registerForResult(MDModule module) {
        resultModule = module;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultModule != null) {
            resultModule.onActivityResult(requestCode, resultCode, data);
        }
    }
}
