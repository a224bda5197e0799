/*
 * Drives MDJpush on a Robolectric page and checks what the page's webview last evaluated. Each
 * test starts with a module that has already answered init under callback "init". Push-service
 * events are sent as broadcasts limited to the app's package. Because broadcasts and replies both
 * go through the main looper, each push or call is read only after idling it.
 */
package com.pelronor.hybird.module.jpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.pelronor.hybird.Page;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MDJpushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Page page;
    private MDJpush jpush;

    @Before
    public void setUp() throws Exception {
        page = new Page();
        jpush = new MDJpush(page.activity, page.webview);
        // Empty params are enough for init; idling here delivers its answer before any test reads
        // "init".
        jpush.init("", "init");
        ShadowLooper.idleMainLooper();
    }

    /** A broadcast as the push service sends it to the app. */
    private void push(Intent intent) {
        // setPackage limits the broadcast to this app, so only receivers in the app, such as the
        // module's, get it.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The raw last script, which is compared before and after a push to show whether the page was
     * called again.
     */
    private String lastCall() {
        return shadowOf(page.webview).getLastEvaluatedJavascript();
    }

    @Test
    public void initAnswersConnected() throws Exception {
        // The init answer reports status 1 on callback "init".
        assertEquals("{\"status\":1}", page.data("init"));
    }

    @Test
    public void getRegistrationIdAnswersTheId() throws Exception {
        jpush.getRegistrationId("", "rid");
        String id = new JSONObject(page.data("rid")).getString("id");
        assertFalse(id.isEmpty());
        // The id handed to the page must match what the SDK itself reports for the app.
        assertEquals(JPushInterface.getRegistrationID(app), id);
    }

    @Test
    public void customMessagesReachThePageWhileListening() throws Exception {
        Intent message = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .putExtra(JPushInterface.EXTRA_MSG_ID, "m1").putExtra(JPushInterface.EXTRA_TITLE, "标题")
                .putExtra(JPushInterface.EXTRA_MESSAGE, "内容").putExtra(JPushInterface.EXTRA_EXTRA, "{\"k\":\"v\"}");
        // The listener is registered before the push; the message's id, title, text and extra must
        // all reach the page under "msg".
        jpush.setListener("", "msg");
        push(message);
        JSONObject data = new JSONObject(page.data("msg"));
        assertEquals("m1", data.getString("id"));
        assertEquals("标题", data.getString("title"));
        assertEquals("内容", data.getString("content"));
        // The extra string arrives parsed as a JSON object, not as text.
        assertEquals("v", data.getJSONObject("extra").getString("k"));

        String before = lastCall();
        // After removeListener the same broadcast must not change the page's last call.
        jpush.removeListener("", "msg");
        push(message);
        assertEquals(before, lastCall());
    }

    @Test
    public void bindAliasAndTagsAnswersTheStatusCode() throws Exception {
        // The tags include a duplicate and one with a space; the answer carries the status code 0.
        jpush.bindAliasAndTags("{\"alias\":\"user_1\",\"tags\":[\"a\",\"a\",\"b c\"]}", "bind");
        assertEquals("{\"statusCode\":0}", page.data("bind"));
    }

    @Test
    public void clearNotificationClearsOneOrAll() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id = 1; id <= 3; id++) {
            // Notifications 1, 2 and 3 are posted so that removal of one id can be told apart from
            // removal of all.
            manager.notify(id, new Notification());
        }
        jpush.clearNotification("{\"id\":2}", "clear");
        assertEquals("{\"status\":1}", page.data("clear"));
        // Only id 2 goes, so 3 notifications become 2.
        assertEquals(2, shadowOf(manager).size());
        assertNull(shadowOf(manager).getNotification(2));

        // Params without an id clear every notification.
        jpush.clearNotification("{}", "clear");
        assertEquals("{\"status\":1}", page.data("clear"));
        assertEquals(0, shadowOf(manager).size());

        // A non-numeric id answers status -1 instead of clearing.
        jpush.clearNotification("{\"id\":\"x\"}", "clear");
        assertEquals("{\"status\":-1}", page.data("clear"));
    }

    @Test
    public void openedNotificationOpensTheAppWhenNotInFrontAndTellsThePage() throws Exception {
        Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"k\":\"v\"}").putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7)
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "标题").putExtra(JPushInterface.EXTRA_ALERT, "内容");
        // Pausing and stopping puts the app in the background, which is the case where opening a
        // notification must start the activity.
        page.controller.pause().stop();
        push(opened);
        Intent started = shadowOf(app).getNextStartedActivity();
        // The started intent targets MDMainActivity with action "jpush" and the notification as
        // JSON in "jpushData".
        assertEquals(MDMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("jpush", started.getAction());
        JSONObject data = new JSONObject(started.getStringExtra("jpushData"));
        assertEquals(7, data.getInt("id"));
        assertEquals("内容", data.getString("content"));
        // The page also gets the event "notifyclicked" with the same JSON as the intent.
        assertEquals("MDEngine.event", page.function());
        assertEquals("notifyclicked", page.args().getString(0));
        assertEquals(data.toString(), page.args().getString(1));

        // Back in the foreground, the same broadcast must start no activity.
        page.controller.start().resume();
        push(opened);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cleanStopsDeliveryToTheModuleThatListens() throws Exception {
        // A connection change to false; a module that still listens answers it on its init
        // callback.
        Intent disconnected = new Intent(JPushInterface.ACTION_CONNECTION_CHANGE).putExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
        MDJpush second = new MDJpush(page.activity, page.webview);
        second.init("", "init2");
        ShadowLooper.idleMainLooper();
        // Only the first module is cleaned, so the disconnect must still reach the second one as
        // status 0 on "init2".
        jpush.clean();
        push(disconnected);
        assertEquals("{\"status\":0}", page.data("init2"));

        second.clean();
        // Once both are cleaned, the broadcast must leave the page's last call unchanged.
        String before = lastCall();
        push(disconnected);
        assertEquals(before, lastCall());
    }
}
