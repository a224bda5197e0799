/*
 * Runs in a fixed order. The liveness server comes first, then the page, then the optional upload
 * and module call, then one face screen. Each step that posts to the main looper is followed by
 * idling it, so handler and webview work is done before the next step reads anything. The screen's
 * result is printed, then given back to the page's activity, and the MDWebview log lines are
 * printed last.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelronor.hybird.Page;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import hand.certification.yiwei.com.ewaymoudle.FaceScreen;
import hand.certification.yiwei.com.ewaymoudle.httpClientPost;

import host.LivenessServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the host's part, as the MD engine and the phone would, for one module call
 * (-Dmodule, -Dmethod, -Dparams), one face screen (-Dscreen) or one video upload (-Dvideo), with -Dframe
 * and -Dscore. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // The server is started before anything that uploads; -Dscore defaults to 0.5 and is
        // parsed as a double.
        LivenessServer.start(Double.parseDouble(System.getProperty("score", "0.5")));
        Page page = new Page();
        String video = System.getProperty("video");
        if (video != null) {
            httpClientPost.HttpClientPost(video, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    System.out.println("video: " + msg.what + " " + msg.obj);
                }
            });
            // Runs the main looper so that the handler's 3333 message is delivered and printed.
            ShadowLooper.idleMainLooper();
        }
        String module = System.getProperty("module");
        if (module != null) {
            // The module class is loaded by name and built with the (Context, MDWebview)
            // constructor the modules in these tests take.
            Object instance = Class.forName(module).getConstructor(Context.class, MDWebview.class)
                    .newInstance(page.activity, page.webview);
            // The method must take (String params, String callbackId); params default to "" and
            // the callback id is always "cb1".
            instance.getClass().getMethod(System.getProperty("method"), String.class, String.class)
                    .invoke(instance, System.getProperty("params", ""), "cb1");
            ShadowLooper.idleMainLooper();
        }
        // Taking the next started-for-result intent removes it from the shadow; it is null when
        // the module opened no screen.
        ShadowActivity.IntentForResult opened = shadowOf(page.activity).getNextStartedActivityForResult();
        // -Dscreen overrides the screen the module opened; with neither, screen is null and no
        // screen runs.
        String screen = System.getProperty("screen", opened == null ? null : opened.intent.getComponent().getClassName());
        if (screen != null) {
            Activity activity = FaceScreen.start(Class.forName(screen).asSubclass(Activity.class));
            if (System.getProperty("frame") != null) {
                FaceScreen.frame(activity, Files.readAllBytes(Paths.get(System.getProperty("frame"))));
            }
            Dialog dialog = FaceScreen.runUntilDone(activity);
            if (dialog != null) {
                System.out.println("screen: the retry dialog shows");
            } else {
                int code = shadowOf(activity).getResultCode();
                Intent result = shadowOf(activity).getResultIntent();
                System.out.println("screen: result " + code);
                // A screen that finished without a result intent prints no extras.
                Bundle extras = result == null ? new Bundle() : result.getExtras();
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    // Byte arrays, such as a captured image, print only their length.
                    System.out.println("  " + key + " = " + (value instanceof byte[] ? ((byte[]) value).length + " bytes" : value));
                }
                if (opened != null) {
                    // Hands the code and intent back to the activity that asked, as the phone
                    // would when the screen closes.
                    shadowOf(page.activity).receiveResult(opened.intent, code, result);
                }
            }
        }
        // Only lines logged under the tag "MDWebview" are printed, as the page's view of the run.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MDWebview")) {
            System.out.println("page: " + item.msg);
        }
    }
}
