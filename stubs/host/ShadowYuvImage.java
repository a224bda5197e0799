// Stand-in for the phone's NV21-to-JPEG encoder: Robolectric's YuvImage.compressToJpeg has no
// encoder and returns false, so this shadow (registered in robolectric.properties) encodes with javax.imageio.
package host;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {

    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        // Only NV21 is encoded here; a YUY2 image returns false, while Android's YuvImage encodes
        // it.
        if (real.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] yuv = real.getYuvData();
        int stride = real.getStrides()[0];
        int chroma = stride * real.getHeight();
        BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        // The rect, quality and stream are not checked here, while Android throws
        // IllegalArgumentException for a rect outside the image, a quality outside 0 to 100 or a
        // null stream.
        for (int y = 0; y < rect.height(); y++) {
            for (int x = 0; x < rect.width(); x++) {
                int px = rect.left + x;
                int py = rect.top + y;
                int lum = (yuv[py * stride + px] & 0xff) - 16;
                int uv = chroma + (py / 2) * stride + (px & ~1);
                int v = (yuv[uv] & 0xff) - 128;
                int u = (yuv[uv + 1] & 0xff) - 128;
                int r = clamp(1.164 * lum + 1.596 * v);
                int g = clamp(1.164 * lum - 0.813 * v - 0.391 * u);
                int b = clamp(1.164 * lum + 2.018 * u);
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, Math.round(c)));
    }
}
