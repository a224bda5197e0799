package hand.certification.yiwei.com.ewaymoudle.face.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileService {

    /** The path of the file saved last. */
    public static String filepath = "";

    /** Writes data to name in the ewaytek folder of external storage. */
    public static void saveFileToSdcard(String name, byte[] data) {
        File dir = new File(Environment.getExternalStorageDirectory(), "ewaytek");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            filepath = file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
