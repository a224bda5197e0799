/*
 * Connects the push SDK to web page callbacks. init registers this module in MyReceiver's static
 * field and starts the SDK; from then on MyReceiver forwards custom messages, notification clicks
 * and connection changes into the handle* methods. Each page call stores its callback id in a
 * field, and a later asynchronous result goes to whichever id is stored when it arrives, so a
 * repeated call before the result replaces the earlier id. Alias and tag results come back through
 * mAliasCallback and handler before the callback is built, and clean unregisters the module from
 * the receiver.
 */
package com.pelronor.hybird.module.jpush;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDJpush extends MDModule {
	
	/**
	 * msgCallback receives each forwarded custom message while it is set; initCallback receives
	 * every connection-state report after init.
	 */
	private String msgCallback, initCallback;

	/**
	 * Set by init; clean checks it before it looks at the receiver's reference.
	 */
	private boolean isInit;
	
	public MDJpush(Context context, MDWebview webview) {
		super(context, webview);
	}

	@Override
	public void clean() {
		// Only the instance that the receiver's static reference holds clears it, so broadcasts
		// stop reaching this module once it is cleaned, and a module that ran init later keeps them.
		if(isInit && MyReceiver.mdjpush == this){
			MyReceiver.initMdJpush(null);
		}
	}

	/**
	 * 初始化推送
	 * @param params
	 * @param callbackId
	 */
	public void init(final String params, final String callbackId) {
 		JPushInterface.setDebugMode(false);
 		initCallback = callbackId;
 		// The receiver reference and initCallback are set before the SDK starts, so a
 		// connection-change broadcast that follows finds both in place.
 		MyReceiver.initMdJpush(this);
		JPushInterface.init(mContext.getApplicationContext());
		isInit = true;
	}

	/**
	 * 获取RegistrationId
	 * @param params
	 * @param callbackId
	 */
	public void getRegistrationId(final String params,final String callbackId){
		// The id is read synchronously and returned unchanged as {"id": rid}, whatever value the
		// SDK gives.
		String rid = JPushInterface.getRegistrationID(mContext.getApplicationContext());
		CallbackInfo callbackInfo = new CallbackInfo();
		callbackInfo.callbackId = callbackId;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id",rid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		callbackInfo.data = jsonObject.toString();
		excuteCallback(callbackInfo);
	}
	
	/**
	 * 保存推送回调,监听回调,不做任何操作,等待事件触发
	 * @param params
	 * @param callbackId
	 */
	public void setListener(String params,String callbackId) {
		// Only one listener exists, so a later call replaces the id. params are not read.
		msgCallback = callbackId;
	}
	
	/**
	 * 删除推送回调
	 * @param params
	 * @param callbackId
	 */
	public void removeListener(String params,String callbackId){
		// While msgCallback is null, handleMessageCallback drops incoming messages.
		msgCallback = null;
	}
	
	/**
	 * Written by bindAliasAndTags and read only when the asynchronous alias/tag result reaches
	 * handleBindAliasAndTags.
	 */
	private String tagAliasCallback;

	/**
	 * Packs the SDK's result code into a message with what -1, so the callback is built on the
	 * thread that constructed this module, whatever thread the SDK reports from.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			Message msg = Message.obtain();
			msg.what = -1;
			msg.arg1 = code;
			handler.sendMessage(msg);
		}
	};

	@SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Only what -1 is handled; any other message is ignored.
			switch (msg.what) {
			case -1:
				int code = msg.arg1;
				handleBindAliasAndTags(code);
				break;
			default:
			}
		}
	};

	
	/**
	 * 绑定别名和标签
	 * @param params
	 * @param callbackId
	 */
	public void bindAliasAndTags(String params,String callbackId){
		// Empty params return at once with no callback, and tagAliasCallback keeps its previous
		// id.
		if(!MDTextUtil.isEmpty(params)){
			tagAliasCallback = callbackId;
			try {
				JSONObject obj = new JSONObject(params);
				String alias = null;
				Set<String> tags = new LinkedHashSet<String>();

				if (obj.has("alias")) {
					alias = obj.getString("alias");
					// Invalid input is filtered out, not rejected: {"alias":"a b","tags":["x","y
					// z"]} sends alias null and tags [x], because the space fails validation. The
					// LinkedHashSet keeps the tag order and drops duplicates.
					if (!isValidTagAndAlias(alias)) {
						alias = null;
					}
				}
				if (obj.has("tags")) {
					JSONArray tagsArray = obj.getJSONArray("tags");
					int len = tagsArray.length();
					for (int i = 0; i < len; i++) {
						String tag = tagsArray.getString(i);
						if(isValidTagAndAlias(tag)) {
							tags.add(tag);
						}
					}
				}
				JPushInterface.setAliasAndTags(mContext.getApplicationContext(), alias, tags, mAliasCallback);
			} catch (JSONException e) {
				// Malformed params skip the SDK call, so the stored id receives no result.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 清除通知
	 * @param params
	 * @param callbackId
	 */
	public void clearNotification(String params,String callbackId){
		// Empty params return without a callback. A non-integer id such as {"id":"abc"} makes
		// getInt throw, and the caller gets status -1 instead of 1.
		if(!MDTextUtil.isEmpty(params)){
			try {
				JSONObject obj = new JSONObject(params);
				//-1为清除所有通知
				int id  = -1;
				if(obj.has("id")){
					id = obj.getInt("id");
				}
				if(id == -1){
					JPushInterface.clearAllNotifications(mContext.getApplicationContext());
				}else{
					JPushInterface.clearNotificationById(mContext.getApplicationContext(),id);
				}
				handleClearNotification(1,callbackId);
			} catch (JSONException e) {
				e.printStackTrace();
				handleClearNotification(-1,callbackId);
			}
		}
	}
	
	private void handleClearNotification(int status,String callbackId){
		CallbackInfo callbackInfo = new CallbackInfo();
		callbackInfo.callbackId = callbackId;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("status",status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		callbackInfo.data = jsonObject.toString();
		excuteCallback(callbackInfo);
	}
	
	/**
	 * Sends the SDK's raw code as statusCode to the id stored by the most recent bindAliasAndTags.
	 */
	private void handleBindAliasAndTags(int statusCode){
		JSONObject obj = new JSONObject();
		try {
			obj.put("statusCode",statusCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CallbackInfo callbackInfo = new CallbackInfo();
		callbackInfo.callbackId = tagAliasCallback;
		callbackInfo.data = obj.toString();
		excuteCallback(callbackInfo);
	}
	
	/**
	 * 处理自定义消息回调
	 * @param data
	 */
	public void handleMessageCallback(String data){
		// A message that arrives with no listener set is discarded, not queued.
		if(!TextUtils.isEmpty(msgCallback)){
			CallbackInfo callbackInfo = new CallbackInfo();
			callbackInfo.callbackId  = msgCallback;
			callbackInfo.data = data;
			excuteCallback(callbackInfo);
		}
	}

	/**
	 * 处理初始化回调
	 * @param success
	 */
	public void handleInit(boolean success){
		// MyReceiver calls this on every connection change, so the same initCallback can fire many
		// times with status 1 or 0.
		CallbackInfo callbackInfo = new CallbackInfo();
		callbackInfo.callbackId = initCallback;
		JSONObject jsonObject = new JSONObject();
		try {
			if(success){
				jsonObject.put("status", 1);
			}else{
				jsonObject.put("status", 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		callbackInfo.data = jsonObject.toString();
		excuteCallback(callbackInfo);
	}

	/**
	 * 通知栏点击事件
	 * @param data
	 */
	public void handleNotificationClick(String data){
		// Clicks go out as the notifyclicked event and need no stored callback id.
		sendEvent("notifyclicked", data);
	}
	
	/**
	 * 校验alias和tag
	 */
	private boolean isValidTagAndAlias(String s) {
		// Accepts one or more characters from the CJK range U+4E00–U+9FA5, ASCII letters and
		// digits, underscore, the symbols @!#$&*+=.| and the two yen/yuan signs. An empty string
		// fails because of the +.
		Pattern p = Pattern.compile("^[\\u4E00-\\u9FA50-9a-zA-Z_@!#$&*+=.|￥¥]+$");
		Matcher m = p.matcher(s);
		return m.matches();
	}
}
