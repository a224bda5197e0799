/*
 * Checks httpClientPost.HttpClientPost, which uploads a video file and posts its outcome to the
 * given Handler: 444 with the service's reply on success, 555 with the error text on failure. The
 * tests point it at the local LivenessServer, which scores any non-empty video_file part and
 * rejects an empty one with a 400 reason.
 */
package hand.certification.yiwei.com.ewaymoudle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import host.LivenessServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class httpClientPostTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Uploads the video and answers the one message the handler got. */
    private Message upload(byte[] video) throws Exception {
        File file = folder.newFile("video.mp4");
        Files.write(file.toPath(), video);
        List<Message> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message after handleMessage returns, so a copy is kept
                // instead of msg itself.
                got.add(Message.obtain(msg));
            }
        };
        httpClientPost.HttpClientPost(file.getPath(), handler);
        // Runs the messages queued on the main looper, so the handler is called before the test
        // counts them; exactly one message is required.
        ShadowLooper.idleMainLooper();
        assertEquals(1, got.size());
        return got.get(0);
    }

    @Test
    public void uploadHandsOnTheServiceAnswer() throws Exception {
        LivenessServer.start(0.3);
        // Eight bytes, a box size of 24 followed by ftyp, make a non-empty file that the server
        // accepts.
        Message message = upload(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        assertEquals(444, message.what);
        // The server appends a newline to its reply, and the test expects it gone from the text
        // passed on.
        assertEquals("{\"liveness_score\": 0.3}", message.obj);
    }

    @Test
    public void emptyVideoHandsOnTheReason() throws Exception {
        LivenessServer.start(0.3);
        // An empty file makes the server answer 400 with "video_file is missing or empty", which
        // must arrive as a 555 message carrying that text.
        Message message = upload(new byte[0]);
        assertEquals(555, message.what);
        assertTrue((String) message.obj, ((String) message.obj).contains("video_file is missing or empty"));
    }
}
