// Stand-in for the MD hybrid engine's module base class (the engine is its maker's and not served):
// only the members that this app's modules call.
package com.pelronor.hybird.md.engine.bridge;

import android.content.Context;
import android.content.Intent;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

public class MDModule {

    protected Context mContext;
    private final MDWebview mWebview;

    public MDModule(Context context, MDWebview webview) {
        mContext = context;
        mWebview = webview;
    }

    public void excuteCallback(CallbackInfo info) {
        excuteCallback(info.callbackId, info.data, info.error);
    }

    public void excuteCallback(String callbackId, String data, String error) {
        mWebview.callback(callbackId, data, error);
    }

    public void sendEvent(String name, String data) {
        mWebview.event(name, data);
    }

    /** The next activity result of the hosting MDMainActivity goes to module's onActivityResult. */
    public void registerAcitvityForResult(MDModule module) {
        ((MDMainActivity) mContext).registerForResult(module);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void clean() {
    }
}
