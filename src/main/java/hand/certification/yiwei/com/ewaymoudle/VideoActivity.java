/*
 * Runs a face liveness capture screen: once camera permission is granted it opens a preview and
 * polls single frames through a Handler. When the EwayTek detector finds exactly one face, it
 * saves the frame and starts a background thread that is handed the same Handler. The newest JPEG
 * frame passes from onPreviewFrame to the handler through the field update. Message 2222 drives
 * the polling, and message 3333 reruns showDialog. showDialog branches on the shared static
 * Constants.SCORE: exactly 0.99 starts another thread, below 0.99 returns the encrypted image with
 * result code 111 and closes the screen, and above 0.99 offers a retry.
 */
package hand.certification.yiwei.com.ewaymoudle;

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

public class VideoActivity extends Activity implements CenterDialog.OnCenterItemClickListener, SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "FacePlugin:LivenessActivity";
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so the
     * teardown of an older instance never clears a newer one.
     */
    public static VideoActivity instance;
    /**
     * Records at surfaceDestroyed whether a 2222 poll was still pending; surfaceCreated restarts
     * polling only when this is false.
     */
    private boolean mIsStopped = true;
    private ExecutorService mLivenessExecutor = null;
    private SurfaceView surfaceViewOverlap;
    private SurfaceView surfaceVerticalLine;
    private SurfaceView surfaceFaceOverlap;
    private TextView mTextInfo;
    private TitleBar mTitleBar = null;
    private SurfaceHolder holder;
    private Camera camera;

    private final String url = "liveness";
    private CenterDialog centerDialog;
    /**
     * Counts retry dialogs shown; from the fourth dialog on the confirm button is hidden.
     */
    private int liveCount = 0;
    private Animation verticalAnimation = null;
    private Des ds;
    /**
     * Latest frame as JPEG bytes, written by onPreviewFrame and read by the handler for detection,
     * saving, Base64 and the result extras.
     */
    private byte[] update;
    /**
     * Output buffer handed to eway_Detect; only the returned face count is used here.
     */
    private int[] faceNums = new int[1024];
    private Bitmap bitmapRotated;
    private Thread td;

    /**
     * Static copy of the handler's Base64 array, emptied in onCreate and replaced at the end of
     * each showDialog.
     */
    private static JSONArray updatearray;
    private ImageView myimage;
    /**
     * Number of 2222 polls since the last reset; the sixth poll shows the retry dialog.
     */
    private int count = 0;
    private String inKey = "CHANGEME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_face_plugin);

        // The same inKey bytes are passed again to DesEncrypt when the result is built.
        ds = new Des();
        ds.setKey(inKey);
        // Opens and releases a camera only as a probe; the answer is just logged.
        boolean iscamera = isCameraUseable();
        Log.e("iscamer",iscamera+"");
        updatearray = new JSONArray();

        // 检查相机权限
        permission();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常亮
        liveCount = 0;
        // 0.99 is the value at which showDialog starts an upload thread instead of finishing or
        // offering a retry.
        Constants.SCORE = 0.99;
        getIntent();

        instance = this;
        // 初始化界面
        initTitleBar();
        mTextInfo = (TextView) findViewById(R.id.textInfo);
        surfaceViewOverlap = (SurfaceView) findViewById(R.id.surfaceViewOverlap);
        surfaceVerticalLine = (SurfaceView) findViewById(R.id.surfaceVerticalLine);
        surfaceFaceOverlap = (SurfaceView) findViewById(R.id.surfaceFaceOverlap);
        centerDialog = new CenterDialog(this, R.layout.dialog_center_layout, new int[]{R.id.dialog_cancel, R.id.dialog_sure});
        centerDialog.setOnCenterItemClickListener(this);


        // The surface callbacks release the camera when the screen goes away and reopen it on
        // return.
        holder = surfaceViewOverlap.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);//这个类型的参数不需要自己管理缓冲区了

    }

    /**
     * Runs only after permission is granted; initEwaytk sets td, which surfaceCreated later uses
     * to tell that setup has happened, and the first poll follows one second later.
     */
    private void initCamera() {

        try {
            preview();
        } catch (IOException e) {
            e.printStackTrace();
        }
        initEwaytk();
        myimage = (ImageView) findViewById(R.id.myimage);
        handler.sendEmptyMessageDelayed(2222, 1000);
    }

    /**
     * Granted leads straight to initCamera; otherwise it either shows a dialog that opens this
     * app's settings page or requests the permission with code 1111, answered in
     * onRequestPermissionsResult.
     */
    private void permission() {
        // 检查相机权限
        if (ContextCompat.checkSelfPermission(VideoActivity.this,
                "android.permission.CAMERA")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(VideoActivity.this, "android.permission.CAMERA")) {
                new AlertDialog.Builder(this)
                        .setMessage("需要开启权限才能使用此功能")
                        .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent);
                            }
                        }).setNegativeButton("取消",null)
                        .create().show();
            } else {
                ActivityCompat.requestPermissions(VideoActivity.this,
                        new String[]{"android.permission.CAMERA"},1111);
            }
        } else {
            initCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry is checked because only CAMERA was requested.
        if (requestCode == 1111 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initCamera();
        }
    }
    /**
     * td is created here but not started; showDialog starts it when a face has been found.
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
        mTitleBar.setTitleSize(20);
    }

    /**
     * Scales reference coordinates drawn for a 720-wide box; a 1080-wide box gives rate 1.5,
     * startX 113, endX 855, startY 53, endY 915 and a line height of round(855/430*3) = 6.
     */
    private void startAnimation() {
        if (verticalAnimation == null) {
            surfaceVerticalLine.clearAnimation();
            int faceLeft = surfaceFaceOverlap.getLeft();
            int faceRight = surfaceFaceOverlap.getRight();
            int faceWidth = faceRight - faceLeft;
            float rate = 1.0f * faceWidth / 720;   // 宽度与720的比值

            int startX = Math.round(75 * rate);
            int endX = Math.round(570 * rate);
            int startY = Math.round(35 * rate);
            int endY = Math.round(610 * rate);
            ViewGroup.LayoutParams layoutParams = surfaceVerticalLine.getLayoutParams();
            layoutParams.width = endX;
            layoutParams.height = Math.round((1.0f * endX / 430) * 3);
            surfaceVerticalLine.setLayoutParams(layoutParams);

            // X stays at startX while Y runs from startY to endY, so the line sweeps downward
            // every 3 s, repeating.
            verticalAnimation = new TranslateAnimation(startX, startX, startY, endY);
            verticalAnimation.setDuration(3000);
            verticalAnimation.setRepeatCount(Animation.INFINITE);   // 循环次数，这里设置的是无穷大
            surfaceVerticalLine.setVisibility(View.VISIBLE);
            surfaceVerticalLine.startAnimation(verticalAnimation);
        }
    }

    /**
     * liveCount rises on calls 1 to 3; on call 4 it is already 3, so the confirm button is hidden
     * and only cancel remains.
     */
    private void showNormalDialog(String title, String message) {
        Button btnSure = (Button) centerDialog.findViewById(R.id.dialog_sure);
        if (liveCount < 3) {
            liveCount += 1;
        } else {
            //设置不再显示
            btnSure.setVisibility(View.GONE);
        }
        centerDialog.show();
    }

    @Override
    public void OnCenterItemClick(CenterDialog dialog, View view) {
        int viewId = view.getId();
        // A retry resets the poll count and restarts polling one second later.
        if (viewId == R.id.dialog_sure) {
            count=0;
            Constants.SCORE = 0.99; // a retry asks the server again
            handler.sendEmptyMessageDelayed(2222, 1000);
        } else if (viewId == R.id.dialog_cancel) {
            finish();
        }
    }

    private void preview() throws IOException {

        // Camera id 1 is used when a front camera exists, otherwise id 0.
        if (CommonUtils.hasFrontFacingCamera()) //判断是前置摄像头还是后置摄像头
        {
            camera = Camera.open(1); // 前置摄像头
        } else {
            camera = Camera.open(0);
        }
        // Rotates only the on-screen preview; frame bytes stay unrotated, which is why
        // onPreviewFrame rotates the bitmap itself.
        camera.setDisplayOrientation(90); // 调整摄像头显示方向
        Camera.Parameters parameter = camera.getParameters();
        List<Camera.Size> localSizes = parameter.getSupportedPreviewSizes();
        Camera.Size localSize = localSizes.get(0);
        // 640x480 is requested regardless of the supported list; onPreviewFrame reads the size
        // back from the parameters.
        parameter.setPreviewSize(640, 480);
        camera.setParameters(parameter);
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }


    /**
     * Builds a fresh Thread on each call because a Thread can be started only once; the handler is
     * passed so the post routine can reach this screen.
     */
    private void createThread() {
        td = new Thread(new Runnable() {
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

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // While the camera is still open only the display is reattached; once surfaceDestroyed
            // has released it, and setup has run (td set), it is reopened.
            if (camera != null) {
                camera.setPreviewDisplay(surfaceViewOverlap.getHolder());
            } else if (td != null) {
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

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        // Must be read before removeMessages, or every pause would look as if polling had already
        // stopped.
        mIsStopped = !handler.hasMessages(2222);
        handler.removeMessages(2222);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
        if (td != null) {
            td.interrupt();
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
     * Created on the main thread with the activity, so frame requests, detection and dialogs all
     * run on the UI thread.
     */
    public Handler handler = new Handler() {
        private JSONArray array;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2222:
                    //获取相机的预览帧数据
                    if (camera != null) {
                        // The one-shot callback delivers the next frame later, so detection below
                        // works on the frame from an earlier poll; on the first poll update is
                        // still null.
                        camera.setOneShotPreviewCallback(VideoActivity.this);
                    }
                    count++;
                    // Polls 1 to 5 each schedule another poll three seconds later; poll 6
                    // schedules nothing and shows the retry dialog.
                    if (count <= 5) {
                        handler.sendEmptyMessageDelayed(2222, 3000);
                    } else {
                            VideoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showNormalDialog("消息", "人脸检测失败，请重试");
                            }
                        });
                    }
                    if (update != null) {
                        int faceCount = EwayTek.sharedInstance().eway_Detect(update, faceNums);
                        // Only exactly one face moves on; zero or several faces just change the
                        // hint.
                        if (faceCount == 1) {
                            // Stops further polls once a usable face is found.
                            handler.removeMessages(2222);
                            mTextInfo.setText("人脸识别过程中，请保持人脸位置");
                            array = new JSONArray();
                            //保存图片到应用自己的文件夹
                            FileService.saveFile(VideoActivity.this, "face.jpg", update);
                            array.put(Base64.encodeToString(update, Base64.DEFAULT));
                            // The saved file path reaches the post routine through a static field,
                            // set before showDialog starts the thread.
                            httpClientPost.filepath = FileService.filepath;
                            //上传文件到服务器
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

        private void showDialog() {
            // Exact equality works because every assignment in this class uses the same 0.99
            // literal.
            if (Constants.SCORE == 0.99) {
                createThread();
                td.start();

            } else if (Constants.SCORE < 0.99) {
                Intent intent = new Intent();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("livesuccess", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Assumes td exists, since initEwaytk has already run by the time any face is
                // detected.
                td.interrupt();
                //将原始的字节数组加密，再进行base64编码
                byte[] encrypted = ds.DesEncrypt(inKey.getBytes(), update, Cipher.ENCRYPT_MODE);
                String encodedImage = Base64.encodeToString(encrypted, Base64.NO_WRAP);
                intent.putExtra("imagebyte",update);
                intent.putExtra("image", encodedImage);
                intent.putExtra("resp", jsonObject.toString());
                setResult(111, intent);
                finish();
            }else{
                if (Constants.SCORE>0.99){
                    VideoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNormalDialog("消息", "人脸检测失败，请重试");
                        }
                    });
                    td.interrupt();

                }

            }
            // Runs after every branch, so updatearray may be set to null if no face has been
            // detected yet.
            VideoActivity.updatearray = array;
        }
    };


    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Reading the size back keeps the YuvImage consistent even if the camera did not accept
        // 640x480.
        Camera.Size size = camera.getParameters().getPreviewSize(); //获取预览大小
        final int w = size.width;  //宽度
        final int h = size.height;
        // NV21 is the default preview format, and nothing here sets another format.
        final YuvImage image = new YuvImage(data, ImageFormat.NV21, w, h, null);
        ByteArrayOutputStream os = new ByteArrayOutputStream(data.length);
        System.out.println("in2");
        // Frame to JPEG at quality 100, then to Bitmap, rotated 270 degrees for the front camera
        // or 90 for the back, then back to JPEG at quality 80; if compression fails, update keeps
        // the previous frame.
        if (image.compressToJpeg(new Rect(0, 0, w, h), 100, os)) {

            //将rawImage转换成bitmap
            update = os.toByteArray();
            Bitmap bmp = BitmapFactory.decodeByteArray(update, 0,
                    update.length);

            if (CommonUtils.hasFrontFacingCamera()) {// 判断是前置摄像头还是后置摄像头
                bitmapRotated = PicProcessUtils.rotaingImageView(270, bmp);

            } else {
                bitmapRotated = PicProcessUtils.rotaingImageView(90, bmp);
            }

            System.out.println("out2");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmapRotated.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            update = stream.toByteArray();
        }


    }

    /**
     * Camera.open() with no id opens the first back-facing camera; any exception counts as
     * unusable, and a camera that did open is always released before returning.
     */
    public boolean isCameraUseable() {
        boolean canUse = true;
        Camera mCamera = null;
        try {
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
