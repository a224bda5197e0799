/*
 * Receives the push SDK's broadcasts and passes them to the MDJpush held in the static mdjpush
 * field, which MDJpush.init sets and clean clears. Custom messages and notification clicks are
 * converted to JSON strings first, and connection changes go to handleInit. When the field is null
 * these events are dropped, but a click still opens MDMainActivity if the app is not in the
 * foreground.
 */
package com.pelronor.hybird.module.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {

	/**
	 * Package-private so that MDJpush.clean can compare it with itself; only the last module
	 * passed to initMdJpush receives broadcasts.
	 */
	static MDJpush mdjpush;

	private static final String TAG = "JPush";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();

		// Registration-id and notification-received broadcasts are matched and ignored, so they
		// never reach the unhandled-intent log.
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			processCustomMessage(bundle);
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			String notificationData = getNotificationData(bundle);
			// A background click goes both into the launch intent (jpushData plus the original
			// extras) and to the module if one is registered. NEW_TASK is required because the
			// activity is started from a receiver context.
			if(!MDModlueUtil.isAppForeground()){
				Intent activityIntent = new Intent(context, MDMainActivity.class);
				activityIntent.setAction("jpush");
				activityIntent.putExtra("jpushData", notificationData);
				activityIntent.putExtras(bundle);
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(activityIntent);
			}
			if(mdjpush != null){
				mdjpush.handleNotificationClick(notificationData);
			}
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())){
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE,false);
			if(mdjpush != null){
				mdjpush.handleInit(connected);
			}
		}else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	private String getNotificationData(Bundle bundle) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", 0);
			// type 0 is stored first, so extra text that is not valid JSON ends the method with
			// only {"type":0}, without id, title or content.
			JSONObject extraObj = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
			obj.put("extra", extraObj);
			obj.put("id", bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
			obj.put("title", bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE));
			obj.put("content", bundle.getString(JPushInterface.EXTRA_ALERT));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	private void processCustomMessage(Bundle bundle) {
		String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		String msgId = bundle.getString(JPushInterface.EXTRA_MSG_ID);
		String title = bundle.getString(JPushInterface.EXTRA_TITLE);
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", msgId);
			obj.put("title", title);
			obj.put("content", message);
			// Extras are parsed last, so invalid extras still leave id, title and content in place
			// and only omit extra.
			JSONObject extrasObj = new JSONObject(extras);
			obj.put("extra", extrasObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(mdjpush != null){
			mdjpush.handleMessageCallback(obj.toString());
		}
	}

	public static void initMdJpush(MDJpush instance) {
		mdjpush = instance;
	}
}
