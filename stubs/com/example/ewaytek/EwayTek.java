// Stand-in for the EwayTek native face-detection SDK (the vendor's, not served): it counts a frame
// that decodes to an image as one face in view, and anything else as none.
package com.example.ewaytek;

import android.content.Context;
import android.graphics.BitmapFactory;

public class EwayTek {

    private static final EwayTek INSTANCE = new EwayTek();

    public static EwayTek sharedInstance() {
        return INSTANCE;
    }

    public void eway_InitSDK(Context context) {
    }

    /** The number of faces in the JPEG frame, also left in faceNums[0]. */
    public int eway_Detect(byte[] frame, int[] faceNums) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(frame, 0, frame.length, bounds);
        faceNums[0] = bounds.outWidth > 0 && bounds.outHeight > 0 ? 1 : 0;
        return faceNums[0];
    }
}
