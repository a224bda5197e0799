package hand.certification.yiwei.com.ewaymoudle;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The phone's part for a face screen: camera permission, one back camera, preview frames. */
public class FaceScreen {

    /** Starts the screen with the camera allowed. */
    public static <T extends Activity> T start(Class<T> screen) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return open(screen);
    }

    /** Starts the screen with the camera permission as it stands: not granted, the screen asks for it. */
    public static <T extends Activity> T open(Class<T> screen) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** A 640x480 NV21 frame: a grey gradient. */
    public static byte[] nv21() {
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i < 640 * 480 ? (i % 640 + i / 640) / 5 : 128);
        }
        return frame;
    }

    /** Hands the screen a frame as the camera's preview callback does. */
    public static void frame(Activity screen, byte[] nv21) {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(640, 480);
        camera.setParameters(parameters);
        ((Camera.PreviewCallback) screen).onPreviewFrame(nv21, camera);
    }

    /**
     * Runs the main looper, with the clock, until the screen finishes or shows its dialog,
     * waiting for the upload; the dialog, or null once finished.
     */
    public static Dialog runUntilDone(Activity screen) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (screen.isFinishing() || dialog != null && dialog.isShowing()) {
                return screen.isFinishing() ? null : dialog;
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        throw new AssertionError("the screen neither finished nor showed its dialog");
    }
}
