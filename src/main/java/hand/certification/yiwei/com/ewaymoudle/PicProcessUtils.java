/*
 * Rotates a bitmap by building a rotation Matrix and copying the whole bitmap through it with
 * filtering into a new bitmap.
 */
package hand.certification.yiwei.com.ewaymoudle;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class PicProcessUtils {

    /** The bitmap turned by angle degrees. */
    public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
