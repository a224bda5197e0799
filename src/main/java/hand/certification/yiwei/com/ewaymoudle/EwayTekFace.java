package hand.certification.yiwei.com.ewaymoudle;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the face capture; its result goes back to the activity that asked.
 */
public class EwayTekFace {

    private static final int REQUEST_FACE = 110;
    private static final EwayTekFace INSTANCE = new EwayTekFace();

    public static EwayTekFace getInstance() {
        return INSTANCE;
    }

    public void toVideo(Activity activity) {
        activity.startActivityForResult(new Intent(activity, VideoActivity.class), REQUEST_FACE);
    }
}
