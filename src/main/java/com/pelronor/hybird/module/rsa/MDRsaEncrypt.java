/*
 * Encrypts, decrypts and verifies signatures with an RSA public key that is read once, when the
 * module is built, from the rsaEncrypt entry of the third-party config. All three entry points
 * first reject a missing key and empty params, then answer through sendCallback with either data
 * or an error text. decrypt and encrypt handle every value of a flat JSON object and keep its
 * keys; verify checks one content/sign pair.
 */
package com.pelronor.hybird.module.rsa;

import android.content.Context;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RSA 加密解密 <br/>
 * 需自己在Config.json中配置publilc key,其中key name必须为rsaEncrypt<br/>
 */
public class MDRsaEncrypt extends MDModule {

    public MDRsaEncrypt(Context context, MDWebview webview) {
        super(context, webview);
        loadPublicKey();
    }

    /**
     * Stays null when the config entry is absent or has no pubKey, and then every call reports the
     * config error.
     */
    private String publicKey;

    private void loadPublicKey() {
        String rsaEncrypt = "rsaEncrypt";
        String config = MDModlueUtil.getThirdConfigInfo(rsaEncrypt, mContext.getApplicationContext());
        // A missing config entry logs nothing; only an entry without pubKey logs a message.
        if (!TextUtils.isEmpty(config)) {
            HashMap<String, String> map = MDGsonUtil.jsonToMap(config);
            publicKey = map.get("pubKey");
            if (TextUtils.isEmpty(publicKey)) {
                MDModlueUtil.log("请在Config.json中配置rsaEncrypt公钥");
            }
        }
    }

    /**
     * 回调
     */
    private void sendCallback(String callbackId, String data, String error) {
        // Callers set exactly one of data and error and pass null for the other.
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        info.data = data;
        info.error = error;
        excuteCallback(info);
    }

    /**
     * 解密数据<br/>
     * <p>格式如下</br>
     * {"a":"aaa","b":"bbb"}</br>
     * </p>
     *
     * @param params     data: 加密数据<br/>
     */
    public void decrypt(String params, String callbackId) {
        if (MDTextUtil.isEmpty(publicKey)) {
            sendCallback(callbackId, null, "请在Config.json中配置rsaEncrypt公钥");
        } else if (MDTextUtil.isEmpty(params)) {
            sendCallback(callbackId, null, "传入的参数为空");
        } else {
            JSONObject result = new JSONObject();
            try {
                JSONObject obj = new JSONObject(params);
                Iterator<String> iterator = obj.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = obj.getString(key);
                    String decode = RSAUtils.decrypt(value, publicKey);
                    // Decrypted text that starts with { or [ is parsed and nested, so a value
                    // whose plaintext is {"n":1} comes back as {"a":{"n":1}} and not as a quoted
                    // string. If such text does not parse, the caller gets the parameter-format
                    // error.
                    if (decode.startsWith("{")) {
                        result.put(key, new JSONObject(decode));
                    } else if (decode.startsWith("[")) {
                        result.put(key, new JSONArray(decode));
                    } else {
                        result.put(key, decode);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendCallback(callbackId, null, "传入的参数格式错误");
                return;
            } catch (Exception e) {
                e.printStackTrace();
                sendCallback(callbackId, null, "数据解密出错,请检查公钥是否正确");
                return;
            }
            sendCallback(callbackId, result.toString(), null);
        }
    }

    /**
     * 加密数据<br/>
     * <p>格式如下</br>
     * {"a":"aaa","b":"bbb"}</br>
     * </p>
     *
     * @param params     data: 加密数据<br/>
     */
    public void encrypt(String params, String callbackId) {
        if (MDTextUtil.isEmpty(publicKey)) {
            sendCallback(callbackId, null, "请在Config.json中配置rsaEncrypt公钥");
        } else if (MDTextUtil.isEmpty(params)) {
            sendCallback(callbackId, null, "传入的参数为空");
        } else {
            JSONObject result = new JSONObject();
            try {
                JSONObject obj = new JSONObject(params);
                Iterator<String> iterator = obj.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = obj.getString(key);
                    // Line breaks are removed from the RSAUtils output, so each value is returned
                    // as one unbroken string.
                    String encode = RSAUtils.encrypt(value, publicKey).replaceAll("\n", "");
                    result.put(key, encode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendCallback(callbackId, null, "传入的参数格式错误");
                return;
            } catch (Exception e) {
                e.printStackTrace();
                sendCallback(callbackId, null, "数据加密出错,请检查公钥是否正确");
                return;
            }
            sendCallback(callbackId, result.toString(), null);
        }
    }

    /**
     * 验证签名<br/>
     *
     * @param params content:原文 <br/>
     *               sign：签名<br/>
     */
    public void verify(String params, String callbackId) {
        if (MDTextUtil.isEmpty(publicKey)) {
            sendCallback(callbackId, null, "请在Config.json中配置rsaEncrypt公钥");
        } else if (MDTextUtil.isEmpty(params)) {
            sendCallback(callbackId, null, "传入的参数为空");
        } else {
            // Params are parsed with MDGsonUtil, not org.json. A missing or empty content or sign
            // is rejected before RSAUtils.verify runs.
            HashMap<String, String> map = MDGsonUtil.jsonToMap(params);
            String content = map.get("content");
            String sign = map.get("sign");

            if (TextUtils.isEmpty(content) || TextUtils.isEmpty(sign)) {
                sendCallback(callbackId, null, "content和sign不能为空");
                return;
            }
            // A signature that does not match is returned as data, {"result":false}, not as an
            // error.
            boolean result = RSAUtils.verify(content, sign, publicKey);
            JSONObject json = new JSONObject();
            try {
                json.put("result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendCallback(callbackId, json.toString(), null);
        }
    }
}
