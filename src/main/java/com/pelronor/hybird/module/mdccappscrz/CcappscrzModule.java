/*
 * Opens the face-capture video activity and returns the captured image as Base64. findBase64
 * stores the callback id, registers this module for activity results and launches the capture;
 * onActivityResult then sends {code, base64} to that id.
 */
package com.pelronor.hybird.module.mdccappscrz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import hand.certification.yiwei.com.ewaymoudle.EwayTekFace;

import java.util.HashMap;
import java.util.Map;

public class CcappscrzModule extends MDModule {
    /**
     * Static, so it is shared by every instance; the result goes to the id from the latest
     * findBase64 call.
     */
    private static String mCallbackId;
    public CcappscrzModule(Context context, MDWebview webView) {
        super(context, webView);
    }

    public void findBase64(String params, final String callbackId) {
        mCallbackId = callbackId;
        // Registration comes before the launch so the result reaches this module's
        // onActivityResult. mContext must be an Activity, or the cast throws ClassCastException.
        registerAcitvityForResult(this);
        EwayTekFace.getInstance().toVideo((Activity)mContext);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Ccappscrz:requestCode", requestCode + "");
        Log.d("Ccappscrz:resultCode", resultCode + "");
        Map<String, Object> map = new HashMap<>();
        // Any resultCode but RESULT_CANCELED with image bytes gives code 200. Base64.DEFAULT wraps
        // lines. Cancel or no bytes gives 201.
        if (resultCode != Activity.RESULT_CANCELED) {
            data.getStringExtra("resp");
            byte[] imagebyte = data.getByteArrayExtra("imagebyte");
            if(null != imagebyte){
                map.put("code",200);
                String base64 = Base64.encodeToString(imagebyte, 0, imagebyte.length, Base64.DEFAULT);
                map.put("base64",base64);
            }else {
                map.put("code",201);
            }
        }else {
            map.put("code",201);
        }
        excuteCallback(mCallbackId, MDJsonUtil.toJson(map),null);
    }
}
