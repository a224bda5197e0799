/*
 * Runs each face-check scenario against the four face screens, one test instance per row of
 * screens(). Each scenario sets the score LivenessServer answers with, or stops it, then launches
 * a screen through FaceScreen, feeds it a camera frame and lets it run. The tests expect a null
 * from runUntilDone when the screen finished and a Dialog when it stopped on a failure. The
 * success tests check the shared result through assertFinishedWithTheFace: the result code, the
 * reply text, the JPEG file FileService.filepath points to, and the DES-encrypted copy of that
 * file.
 */
package hand.certification.yiwei.com.ewaymoudle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import hand.certification.yiwei.com.ewaymoudle.face.LivenessActivity;
import hand.certification.yiwei.com.ewaymoudle.face.utils.FileService;

import host.LivenessServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The name pattern {0} labels each run with its screen class, so a failure shows which screen
 * broke.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FaceScreensTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // A row holds the screen class, the DES key that screen's "image" extra is expected to
        // decrypt with, and whether the screen also returns the raw JPEG under "imagebyte";
        // LivenessActivity is the one row not checked for it.
        return Arrays.asList(new Object[][] {
                {VideoActivity.class, "CHANGEME", true},
                {VideoActivity2.class, "PLACEHLD", true},
                {VideoRebortActivity.class, "YOUR_KEY", true},
                {LivenessActivity.class, "YOUR_KEY", false}});
    }

    private final Class<? extends Activity> screenClass;
    private final String key;
    private final boolean givesImagebyte;

    public FaceScreensTest(Class<? extends Activity> screenClass, String key, boolean givesImagebyte) {
        this.screenClass = screenClass;
        this.key = key;
        this.givesImagebyte = givesImagebyte;
    }

    /**
     * Requires a completed screen: result code 111, a resp of {"livesuccess":true}, and the photo
     * saved as ewaytek/face.jpg under the app's files directory.
     */
    private void assertFinishedWithTheFace(Activity screen) throws Exception {
        assertEquals(111, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("{\"livesuccess\":true}", result.getStringExtra("resp"));
        assertEquals(new File(screen.getFilesDir(), "ewaytek/face.jpg").getPath(), FileService.filepath);
        byte[] face = Files.readAllBytes(Paths.get(FileService.filepath));
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the saved file is checked to be a JPEG
        // before it is decoded.
        assertEquals((byte) 0xFF, face[0]);
        assertEquals((byte) 0xD8, face[1]);
        // the 640x480 gradient frame turned: the corners from its darkest and brightest ends differ
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(face));
        // Width and height are swapped against the 640x480 frame, so the saved photo is a quarter
        // turn of it.
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        // getRGB packs ARGB, so & 0xFF takes the blue channel; the top-right and bottom-left
        // pixels must differ by more than 100 levels.
        assertTrue(Math.abs((photo.getRGB(479, 0) & 0xFF) - (photo.getRGB(0, 639) & 0xFF)) > 100);
        Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // DES needs an 8-byte key, and each key in screens() is 8 ASCII characters.
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "DES"));
        // The Base64 "image" extra, decrypted with DES in ECB mode with PKCS5 padding, must match
        // the saved file byte for byte.
        assertArrayEquals(face, des.doFinal(Base64.getDecoder().decode(result.getStringExtra("image"))));
        if (givesImagebyte) {
            assertArrayEquals(face, result.getByteArrayExtra("imagebyte"));
        }
    }

    @Test
    public void passingCheckFinishesWithTheFace() throws Exception {
        // The tests expect 0.42 to pass the check and 1.5 to fail it.
        LivenessServer.start(0.42);
        Activity screen = FaceScreen.start(screenClass);
        FaceScreen.frame(screen, FaceScreen.nv21());
        assertNull(FaceScreen.runUntilDone(screen));
        assertFinishedWithTheFace(screen);
    }

    @Test
    public void grantingTheCameraAtTheFirstStartStartsDetection() throws Exception {
        LivenessServer.start(0.42);
        Activity screen = FaceScreen.open(screenClass);
        // The test expects the screen to have asked for the camera on its own; the request code
        // from that request is passed back unchanged.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        // The grant is recorded before the callback runs, so any permission check made after it
        // finds the camera granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        FaceScreen.frame(screen, FaceScreen.nv21());
        assertNull(FaceScreen.runUntilDone(screen));
        assertFinishedWithTheFace(screen);
    }

    @Test
    public void failedUploadOrCheckShowsTheDialogAndRetryChecksAgain() throws Exception {
        // With the server stopped the upload cannot get an answer, so the first run must end on
        // the dialog.
        LivenessServer.stop();
        Activity screen = FaceScreen.start(screenClass);
        FaceScreen.frame(screen, FaceScreen.nv21());
        Dialog dialog = FaceScreen.runUntilDone(screen);
        assertNotNull(dialog);

        // The retry now reaches the server, but 1.5 fails the check, so the dialog is expected
        // again.
        LivenessServer.start(1.5);
        dialog.findViewById(R.id.dialog_sure).performClick();
        assertNotNull(FaceScreen.runUntilDone(screen));

        LivenessServer.start(0.42);
        dialog.findViewById(R.id.dialog_sure).performClick();
        assertNull(FaceScreen.runUntilDone(screen));
        assertFinishedWithTheFace(screen);
    }

    @Test
    public void backgroundAndBackReopensTheCameraAndDetectionGoesOn() throws Exception {
        LivenessServer.start(1.5);
        Activity screen = FaceScreen.start(screenClass);
        SurfaceHolder surface = ((SurfaceView) screen.findViewById(R.id.surfaceViewOverlap)).getHolder();
        SurfaceHolder.Callback callback = (SurfaceHolder.Callback) screen;
        // Destroying and recreating the surface stands for the screen going to the background and
        // coming back.
        callback.surfaceDestroyed(surface);
        callback.surfaceCreated(surface);
        FaceScreen.frame(screen, FaceScreen.nv21());
        Dialog dialog = FaceScreen.runUntilDone(screen);
        assertNotNull(dialog);

        callback.surfaceDestroyed(surface);
        callback.surfaceCreated(surface);
        // getDeclaredField looks only in the class itself, so each screen class must declare its
        // own field named camera.
        Field camera = screenClass.getDeclaredField("camera");
        camera.setAccessible(true);
        // After the second surface cycle the reopened camera must be previewing again, before the
        // retry is clicked.
        assertTrue(shadowOf((Camera) camera.get(screen)).isPreviewing());
        LivenessServer.start(0.42);
        dialog.findViewById(R.id.dialog_sure).performClick();
        assertNull(FaceScreen.runUntilDone(screen));
        assertFinishedWithTheFace(screen);
    }

    @Test
    public void noFaceInFiveTriesShowsTheDialogAndRetryGoesAfterThreeRetries() throws Exception {
        // No frame is fed here, so each detection round finds no face.
        Activity screen = FaceScreen.start(screenClass);
        for (int shown = 1; shown <= 4; shown++) {
            Dialog dialog = FaceScreen.runUntilDone(screen);
            assertNotNull(dialog);
            View retry = dialog.findViewById(R.id.dialog_sure);
            // Rounds 1 to 3 must offer retry; on round 4 the retry button is gone.
            assertEquals(shown <= 3 ? View.VISIBLE : View.GONE, retry.getVisibility());
            retry.performClick();
        }
    }

    @Test
    public void titleBarBackCloses() {
        Activity screen = FaceScreen.start(screenClass);
        ((ViewGroup) screen.findViewById(R.id.titleBar)).getChildAt(0).performClick();
        assertTrue(screen.isFinishing());
    }
}
