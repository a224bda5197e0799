package hand.certification.yiwei.com.ewaymoudle.face.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileService {

    /** The path of the file saved last. */
    public static String filepath = "";

    /** Writes data to name in the ewaytek folder of the app's own files, which other apps can't read. */
    public static void saveFile(Context context, String name, byte[] data) {
        File dir = new File(context.getFilesDir(), "ewaytek");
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
