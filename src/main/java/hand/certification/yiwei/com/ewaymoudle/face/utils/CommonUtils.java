/*
 * Finds whether a front camera exists by reading each camera index's CameraInfo in turn and
 * stopping at the first one that faces front. It returns false when there are no cameras.
 */
package hand.certification.yiwei.com.ewaymoudle.face.utils;

import android.hardware.Camera;

public class CommonUtils {

    /** Whether the device has a front-facing camera. */
    public static boolean hasFrontFacingCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }
        return false;
    }
}
