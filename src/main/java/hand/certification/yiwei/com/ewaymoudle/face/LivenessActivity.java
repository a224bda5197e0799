/*
 * Runs a camera-based liveness check and returns an encrypted face photo to the activity that
 * started it. onCreate checks the camera permission, opens the preview and schedules message 2222
 * on the handler. Each 2222 asks the camera for one frame, and onPreviewFrame turns that frame
 * into an upright JPEG kept in the update field. When the SDK finds exactly one face in the stored
 * frame, polling stops and showDialog starts a background post that is handed the handler. Message
 * 3333 runs showDialog again, and the shared Constants.SCORE then picks success, failure or
 * another post. Surface callbacks release the camera when the screen leaves and reopen it when the
 * screen returns.
 */
package hand.certification.yiwei.com.ewaymoudle.face;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.ewaytek.EwayTek;

import hand.certification.yiwei.com.ewaymoudle.Des;
import hand.certification.yiwei.com.ewaymoudle.PicProcessUtils;
import hand.certification.yiwei.com.ewaymoudle.R;
import hand.certification.yiwei.com.ewaymoudle.face.ui.CenterDialog;
import hand.certification.yiwei.com.ewaymoudle.face.ui.TitleBar;
import hand.certification.yiwei.com.ewaymoudle.face.utils.CommonUtils;
import hand.certification.yiwei.com.ewaymoudle.face.utils.Constants;
import hand.certification.yiwei.com.ewaymoudle.face.utils.FileService;
import hand.certification.yiwei.com.ewaymoudle.face.utils.httpClientPost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes its own camera frames, surface lifecycle events and retry-dialog clicks; a successful
 * check ends in setResult with code 111 and the extras "image" and "resp".
 */
public class LivenessActivity extends Activity implements CenterDialog.OnCenterItemClickListener, SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String FILES_PATH = Environment.getExternalStorageDirectory().getPath() + "/ewaytek/";
    private static final String TAG = "FacePlugin:LivenessActivity";
    private static final String LICENSE_FILE_NAME = "SENSEID_LIVENESS_LICENSE_ID.lic";
    private static final String MODEL_FILE_NAME = "SenseID_Silent_Liveness.model";
    /**
     * Static pointer to the live screen, set in onCreate and cleared in onDestroy only when it
     * still points at this object, so destroying an older screen leaves a newer screen's pointer
     * in place.
     */
    public static LivenessActivity instance;
    /**
     * True when polling should not resume after the surface comes back; surfaceDestroyed sets it
     * from whether a 2222 message was still queued.
     */
    private boolean mIsStopped = true;
    private ExecutorService mLivenessExecutor = null;
    private TitleBar mTitleBar = null;
    private TextView mTextInfo;
    private SurfaceView surfaceViewOverlap;
    private SurfaceHolder holder;
    private ImageView myimage;
    private Camera camera;
    /**
     * Latest frame as a rotated JPEG, written by onPreviewFrame and read by the 2222 step; it
     * stays null until the first frame arrives.
     */
    private byte[] update;
    private Bitmap bitmapRotated;
    private SurfaceView surfaceVerticalLine;
    private SurfaceView surfaceFaceOverlap;
    private final String url = "liveness";
    private CenterDialog centerDialog;
    /**
     * Counts failure dialogs that still offered a retry; it stops rising at 3.
     */
    private int liveCount = 0;

    private Animation verticalAnimation = null;
    /**
     * Output buffer handed to the face detector together with each frame.
     */
    private int[] faceNums = new int[1024];
    private String mCallBackID;
    /**
     * Number of 2222 polls since the last start or retry; past 5 the failure dialog appears.
     */
    private int count = 0;
    /**
     * Base64 face images from the latest detection, replaced on each showDialog call; being
     * static, it outlives the screen.
     */
    private static JSONArray updatearray;
    private Thread thread;
    /**
     * Serves both as the Des key and, as raw bytes, as the key argument to DesEncrypt.
     */
    private String inKey = "YOUR_KEY";
    private Des des;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_plugin);
        des = new Des();
        des.setKey(inKey);
        // Opens and releases the default camera once as a probe, before permission may open a
        // camera through preview.
        boolean iscamer = isCameraUseable();
        Log.e("iscamer", iscamer + "");
        updatearray = new JSONArray();
        // Runs before the holder field below is assigned, so a preview started here has no display
        // yet; surfaceCreated attaches the holder later.
        permission();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        liveCount = 0;
        // 0.99 marks that no answer has come yet; showDialog compares the score with it to pick
        // its branch.
        Constants.SCORE = 0.99;
        Intent intent = getIntent();
        if (intent != null) {
            mCallBackID = intent.getStringExtra("CallBackID");
            Log.e("mCallBackID", String.valueOf(mCallBackID));
        }
        instance = this;
        initTitleBar();
        mTextInfo = (TextView) findViewById(R.id.textInfo);
        surfaceViewOverlap = (SurfaceView) findViewById(R.id.surfaceViewOverlap);
        surfaceVerticalLine = (SurfaceView) findViewById(R.id.surfaceVerticalLine);
        surfaceFaceOverlap = (SurfaceView) findViewById(R.id.surfaceFaceOverlap);
        centerDialog = new CenterDialog(this, R.layout.dialog_center_layout, new int[]{R.id.dialog_cancel, R.id.dialog_sure});
        centerDialog.setOnCenterItemClickListener(this);

        holder = surfaceViewOverlap.getHolder();
        holder.addCallback(this);
        //设置Surface不需要自己的维护缓存区
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Opens the preview, initialises the face SDK, makes the post thread and then starts polling
     * after 1 s; it runs only once the camera permission is held.
     */
    private void initCamera() {
        try {
            preview();
        } catch (IOException e) {
            e.printStackTrace();
        }
        initEwaytk();
        myimage = (ImageView) findViewById(R.id.myimage);
        // First poll of the 2222 loop; each poll reschedules the next one itself.
        handler.sendEmptyMessageDelayed(2222, 1000);
    }

    /**
     * With the permission held, it opens the camera at once. If the user refused before, it offers
     * a dialog that opens this app's system settings page and returns without asking. Otherwise it
     * requests the permission with code 1111, and the answer lands in onRequestPermissionsResult.
     */
    private void permission() {
        int permission = ContextCompat.checkSelfPermission(LivenessActivity.this,
                Manifest.permission.CAMERA);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            initCamera();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(LivenessActivity.this,
                Manifest.permission.CAMERA)) {
            new AlertDialog.Builder(LivenessActivity.this)
                    .setMessage("需要开启权限才能使用此功能")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create()
                    .show();
            return;
        } else {
            ActivityCompat.requestPermissions(LivenessActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    1111);
        }
    }

    /**
     * Only a grant for request 1111 starts the camera; a denial leaves the screen with no preview
     * and no polling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1111 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initCamera();
        }
    }

    /**
     * createThread here makes the thread field non-null, and surfaceCreated uses that as the sign
     * that setup already ran.
     */
    private void initEwaytk() {
        EwayTek.sharedInstance().eway_InitSDK(this);
        createThread();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftImageResource(R.drawable.back_white);
        mTitleBar.setLeftTextColor(Color.WHITE);
        mTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBar.setTitle("实名认证");
        mTitleBar.setTitleColor(Color.WHITE);
        mTitleBar.setTitleSize(20f);
    }

    private void stopAnimation() {
        surfaceVerticalLine.clearAnimation();
        surfaceVerticalLine.setVisibility(View.GONE);
        verticalAnimation = null;
    }

    /**
     * Builds the scan-line animation only while none exists; the coordinates are laid out for a
     * face frame 720 wide and scaled to the real width.
     */
    private void startAnimation() {
        if (verticalAnimation == null) {
            surfaceVerticalLine.clearAnimation();
            int faceLeft = surfaceFaceOverlap.getLeft();
            int faceRight = surfaceFaceOverlap.getRight();
            int faceWidth = faceRight - faceLeft;

            // Example: a face frame 1080 px wide gives ratio 1.5, so startX is 113, startY 53,
            // stopX 855 and stopY 915.
            float ratio = 1.0F * faceWidth / 720F;
            int startX = Math.round(75F * ratio);
            int startY = Math.round(35F * ratio);
            int stopX = Math.round(570F * ratio);
            int stopY = Math.round(610F * ratio);

            ViewGroup.LayoutParams layoutParams = surfaceVerticalLine.getLayoutParams();
            layoutParams.width = stopX;
            // The line keeps 3 px of thickness per 430 px of width; with stopX 855 that is
            // round(5.97) = 6 px.
            layoutParams.height = Math.round((1.0F * stopX / 430F) * 3F);
            surfaceVerticalLine.setLayoutParams(layoutParams);

            // Moves only vertically, from startY to stopY at a fixed x, taking 3 s per pass and
            // repeating until cleared.
            verticalAnimation = new TranslateAnimation(startX, startX, startY, stopY);
            verticalAnimation.setDuration(3000);
            verticalAnimation.setRepeatCount(Animation.INFINITE);

            surfaceVerticalLine.setVisibility(View.VISIBLE);
            surfaceVerticalLine.startAnimation(verticalAnimation);
        }
    }

    /**
     * The first three calls raise liveCount to 3 and leave the retry button visible; from the
     * fourth call on, the button is hidden and only cancel remains.
     */
    private void showNormalDialog(String title, String message) {
        Button btnSure = (Button) centerDialog.findViewById(R.id.dialog_sure);
        if (liveCount < 3) {
            ++liveCount;
        } else {
            btnSure.setVisibility(View.GONE);
        }
        centerDialog.show();
    }

    /**
     * Retry resets the poll counter and restarts polling after 1 s; cancel closes the screen
     * without setting a result.
     */
    @Override
    public void OnCenterItemClick(CenterDialog dialog, View view) {
        int id = view.getId();
        if (id == R.id.dialog_sure) {
            count = 0;
            Constants.SCORE = 0.99; // a retry asks the server again
            handler.sendEmptyMessageDelayed(2222, 1000);
        } else if (id == R.id.dialog_cancel) {
            LivenessActivity.this.finish();
        }
    }

    /**
     * Created on the main thread, so its messages and the UI calls inside them run there. Message
     * 2222 polls the camera, and message 3333 checks the score again.
     */
    public Handler handler = new Handler() {
        private JSONArray array;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2222:
                    // The frame requested here arrives later in onPreviewFrame, so the detection
                    // below works on the frame from an earlier poll.
                    if (camera != null) {
                        camera.setOneShotPreviewCallback(LivenessActivity.this);
                    }
                    ++count;
                    // Polls with counts 1 to 5 reschedule after 3 s. The sixth poll ends the loop
                    // and shows the failure dialog, but it still checks its stored frame below.
                    if (count <= 5) {
                        handler.sendEmptyMessageDelayed(2222, 3000);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showNormalDialog("消息", "人脸检测失败，请重试");
                            }
                        });
                    }
                    if (update != null) {
                        int faceCount = EwayTek.sharedInstance().eway_Detect(update, faceNums);
                        // Exactly one face counts as a hit. Polling stops, the frame is saved as
                        // face.jpg, its Base64 is kept, and the saved file path goes to the post
                        // class before showDialog runs.
                        if (faceCount == 1) {
                            //检测到人脸
                            handler.removeMessages(2222);
                            mTextInfo.setText("人脸识别过程中，请保持人脸位置");
                            startAnimation();
                            array = new JSONArray();
                            FileService.saveFile(LivenessActivity.this, "face.jpg", update);
                            array.put(Base64.encodeToString(update, Base64.DEFAULT));
                            httpClientPost.filepath = FileService.filepath;
                            showDialog();
                        } else if (faceCount == 0) {
                            mTextInfo.setText("请将脸部移到方框内");
                        } else if (faceCount > 1) {
                            mTextInfo.setText("请将脸部移到方框内");
                        }
                    }
                    break;
                case 3333:
                    // an answer that comes after the screen closed is dropped
                    if (!isFinishing()) {
                        showDialog();
                    }
                    break;
            }
        }

        // Picks an outcome from Constants.SCORE. At 0.99 it starts a post, below 0.99 it reports
        // success, and above 0.99 it shows the failure dialog.
        private void showDialog() {
            if (Constants.SCORE == 0.99) {
                // A Java Thread can be started only once, so each post gets a fresh thread.
                createThread();
                thread.start();
            } else if (Constants.SCORE < 0.99) {
                Intent intent = new Intent();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("livesuccess", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                thread.interrupt();
                // The caller receives the frame DES-encrypted with the key bytes and
                // Base64-encoded without line breaks.
                byte[] encrypted = des.DesEncrypt(inKey.getBytes(), update, Cipher.ENCRYPT_MODE);
                String encodedImage = Base64.encodeToString(encrypted, Base64.NO_WRAP);
                intent.putExtra("image", update);
                intent.putExtra("image", encodedImage);
                intent.putExtra("resp", jsonObject.toString());
                // Result code 111, with "resp" holding {"livesuccess":true}.
                setResult(111, intent);
                LivenessActivity.this.finish();
            } else if (Constants.SCORE > 0.99) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNormalDialog("消息", "人脸检测失败，请重试");
                    }
                });
                thread.interrupt();
            }
            // Publishes the handler's array. When 3333 arrives, that array still holds the images
            // of the last detection.
            updatearray = array;
        }
    };


    /**
     * Uses camera id 1 when a front camera exists and id 0 otherwise. The display is turned 90°
     * for portrait, and frames are fixed at 640×480, a size onPreviewFrame reads back from the
     * parameters.
     */
    private void preview() throws IOException {
        //检测设备是否使用前置摄像头
        if (CommonUtils.hasFrontFacingCamera()) {
            //使用前置摄像头
            camera = Camera.open(1);
        } else {
            //使用后置摄像头
            camera = Camera.open(0);
        }
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> list = parameters.getSupportedPreviewSizes();
        Camera.Size size1 = list.get(0);
        parameters.setPreviewSize(640, 480);
        camera.setParameters(parameters);
        //用于预览的Surface的holder
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    /**
     * The post receives the handler so it can message this screen; an IOException is only printed,
     * and the score is left as it was.
     */
    private void createThread() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    httpClientPost.HttpClientPost(handler);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * When the camera is already open, it attaches the now-valid surface to it. When the camera is
     * null but setup already ran, the screen is returning, so the camera reopens and polling
     * resumes if it was running before.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                // 将holder，这个holder为开始在onCreate里面取得的holder，将它赋给surfaceHolder
                camera.setPreviewDisplay(surfaceViewOverlap.getHolder());
            } else if (thread != null) {
                // back in front: the camera that surfaceDestroyed released opens again, and the
                // detection that it stopped goes on
                preview();
                if (!mIsStopped) {
                    handler.sendEmptyMessageDelayed(2222, 1000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Releases the camera while the screen is hidden, and records whether polling was active
     * before cancelling its queued 2222 messages.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        if (handler != null) {
            // A queued 2222 means polling was live, so mIsStopped becomes false and surfaceCreated
            // restarts polling.
            mIsStopped = !handler.hasMessages(2222);
            handler.removeMessages(2222);
        }
    }

    /**
     * Stops the post thread, frees the camera and drops the handler reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
        if (thread != null) {
            thread.interrupt();
        }
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        if (handler != null) {
            handler = null;
        }
    }

    /**
     * Converts the NV21 frame to a quality-100 JPEG, decodes it, rotates it and re-encodes it at
     * quality 80 into update. If JPEG compression fails, update keeps the previous frame.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        YuvImage image = new YuvImage(data, ImageFormat.NV21, w, h, null);
        ByteArrayOutputStream os = new ByteArrayOutputStream(data.length);
        System.out.println("in2");
        if (image.compressToJpeg(new Rect(0, 0, w, h), 100, os)) {
            update = os.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(update, 0, update.length);
            // Uses 270° when a front camera exists and 90° otherwise, following the same test
            // preview uses to choose the camera.
            if (CommonUtils.hasFrontFacingCamera()) {
                bitmapRotated = PicProcessUtils.rotaingImageView(270, bitmap);
            } else {
                bitmapRotated = PicProcessUtils.rotaingImageView(90, bitmap);
            }
            System.out.println("out2");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmapRotated.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            update = stream.toByteArray();
        }
    }

    /**
     * Returns false when opening the default camera or setting its parameters throws, and releases
     * any camera it opened. Camera.open() gives null on a device without a back camera, and the
     * exception that follows also yields false.
     */
    public boolean isCameraUseable() {
        boolean canUse = true;
        Camera mCamera = null;
        try {
            //打开相机
            mCamera = Camera.open();
            Camera.Parameters mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            canUse = false;
        }
        if (mCamera != null) {
            mCamera.release();
        }
        return canUse;

    }

}
