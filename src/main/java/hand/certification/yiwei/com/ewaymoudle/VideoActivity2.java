/*
 * Runs a face-liveness capture screen: once camera permission is held, it opens the front camera
 * (or the back one), starts the EwayTek SDK and polls by posting message 2222 to the handler. Each
 * poll asks for one preview frame, which onPreviewFrame turns into a rotated JPEG kept in update,
 * and runs face detection on the last such frame. When exactly one face is found, the JPEG is
 * saved and showDialog acts on the shared Constants.SCORE: at 0.99 it starts a background
 * httpClientPost request, below it returns the image through ds.DesEncrypt as result 111 and
 * finishes, and above it offers a retry dialog. The surface callbacks release and reopen the
 * camera and pause and resume polling.
 */
package hand.certification.yiwei.com.ewaymoudle;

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
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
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

/**
 * Acts as its own dialog listener, surface callback and one-shot preview callback, so camera
 * frames and dialog clicks all come back to this instance.
 */
public class VideoActivity2 extends Activity implements CenterDialog.OnCenterItemClickListener,SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "FacePlugin:LivenessActivity";
    private Camera camera;
    /**
     * Starts true so the first surfaceCreated never starts polling by itself; surfaceDestroyed
     * sets it to whether no 2222 poll was queued.
     */
    private boolean mIsStopped = true;
    private SurfaceView surfaceViewOverlap;
    private SurfaceHolder holder;
    private TextView mTextInfo;
    private ExecutorService mLivenessExecutor = null;
    private TitleBar mTitleBar = null;
    private SurfaceView surfaceVerticalLine;
    private CenterDialog centerDialog;
    private SurfaceView surfaceFaceOverlap;
    /**
     * Cleared in onDestroy only while it still points at this instance, so a newer screen's
     * reference survives an older one's teardown.
     */
    public static VideoActivity2 instance;
    private final String url = "liveness";
    /**
     * Besides running the request, a non-null value tells surfaceCreated that initCamera has
     * already run.
     */
    private Thread td;
    /**
     * Counts retry dialogs shown; once it reaches 3, the next dialog hides its confirm button.
     */
    private int liveCount = 0;
    /**
     * Latest preview frame as a JPEG at quality 80, written by onPreviewFrame and read by
     * detection, file saving and the result intent.
     */
    private byte[] update;
    private Animation verticalAnimation = null;
    private Bitmap bitmapRotated;
    private Des ds;
    private ImageView myimage;
    private static JSONArray updatearray;
    /**
     * Buffer handed to eway_Detect on every poll; only the returned face count is used here.
     */
    private int[] faceNums =new int[1024];
    /**
     * Polls since the last start or retry; passing five stops the re-posting and shows the retry
     * dialog.
     */
    private int count = 0;
    private String inKey = "PLACEHLD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            this.setContentView(R.layout.activity_face_plugin);
            ds = new Des();
            // The key must be set before showDialog encrypts the image.
            ds.setKey(inKey);
            // Opens and releases a camera once as a probe; the result is only logged.
            boolean issuc = isCameraUseable();
            Log.e("iscamer",issuc+"");
            updatearray = new JSONArray();
            // With permission already held, this runs initCamera at once, before holder is
            // assigned below, so the preview display gets attached later in surfaceCreated.
            permission();
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            liveCount = 0;
            // 0.99 means no server answer yet, so the first detected face triggers a request.
            Constants.SCORE = 0.99;
            getIntent();
            VideoActivity2.instance = this;
            initTitleBar();
            mTextInfo = findViewById(R.id.textInfo);
            surfaceViewOverlap = findViewById(R.id.surfaceViewOverlap);
            surfaceVerticalLine = findViewById(R.id.surfaceVerticalLine);
            surfaceFaceOverlap = findViewById(R.id.surfaceFaceOverlap);
            centerDialog = new CenterDialog(VideoActivity2.this, R.layout.dialog_center_layout, new int[]{R.id.dialog_cancel, R.id.dialog_sure});
            centerDialog.setOnCenterItemClickListener(this);
            holder = surfaceViewOverlap.getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }

    private void initCamera(){
        try {
            preview();
        } catch (IOException e) {
            e.printStackTrace();
        }
        initEwaytk();
        myimage = findViewById(R.id.myimage);
        // The first poll runs one second after the camera opens.
        handler.sendEmptyMessageDelayed(2222,1000);
    }
    private void permission() {
        int  permission = ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA);
        if(permission!= PackageManager.PERMISSION_GRANTED){
            //没有授权，编写申请权限代码
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)){
                //提示用户开户权限
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage("需要开启权限才能使用此功能")
                        .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //跳转到应用详情设置页
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create();
                alertDialog.show();
            }else {
                //申请授权
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},1111);
            }
        }else{
            //有权限
            initCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1111 matches the request code used in permission(); a denial leaves the camera closed.
        if (requestCode == 1111 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initCamera();
        }
    }
    private void initEwaytk() {
        EwayTek.sharedInstance().eway_InitSDK(this);
        // The thread is only created here; showDialog builds and starts a fresh one for each
        // request.
        createThread();
    }

    private void initTitleBar() {
        mTitleBar = findViewById(R.id.titleBar);
        mTitleBar.setLeftImageResource(R.drawable.back_white);
        mTitleBar.setLeftTextColor(Color.WHITE);
        mTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoActivity2.this.finish();
            }
        });
        mTitleBar.setTitle("实名认证");
        mTitleBar.setTitleColor(Color.WHITE);
        mTitleBar.setTitleSize(20);
    }


    private void startAnimation() {
        if (verticalAnimation == null) {
            surfaceVerticalLine.clearAnimation();
            int faceLeft = surfaceFaceOverlap.getLeft();
            int faceRight = surfaceFaceOverlap.getRight();
            int faceWidth = faceRight - faceLeft;
            // Offsets below are for a 720-wide face frame, scaled to the real width; e.g. width
            // 1080 gives ratio 1.5, startX 113, endX 855, startY 53, endY 915.
            float ratio = faceWidth * 1.0f / 720;
            int startX = Math.round(75 * ratio);
            int endX = Math.round(570 * ratio);
            int startY = Math.round(35 * ratio);
            int endY = Math.round(610 * ratio);
            ViewGroup.LayoutParams params = surfaceVerticalLine.getLayoutParams();
            params.width = endX;
            // The line's height keeps a 3:430 ratio to its width, so width 855 gives height 6.
            params.height = Math.round((endX * 1.0f) / 430 * 3);
            surfaceVerticalLine.setLayoutParams(params);
            // X stays at startX while Y sweeps from startY to endY every 3 seconds, forever.
            verticalAnimation = new TranslateAnimation(startX, startX, startY, endY);
            verticalAnimation.setDuration(3000);
            verticalAnimation.setRepeatCount(Animation.INFINITE);
            surfaceVerticalLine.setVisibility(View.VISIBLE);
            surfaceVerticalLine.startAnimation(verticalAnimation);
        }
    }

    private void showNormalDialog(String title, String message) {
        Button btnSure = centerDialog.findViewById(R.id.dialog_sure);
        // liveCount goes 0→1→2→3 over the first three calls; on the fourth call the confirm button
        // is hidden, leaving only cancel.
        if (liveCount < 3) {
            liveCount += 1;
        } else {
            btnSure.setVisibility(View.GONE);
        }
        centerDialog.show();
    }

    @Override
    public void OnCenterItemClick(CenterDialog dialog, View view) {
        int id = view.getId();
        if (id == R.id.dialog_sure) {
            // Resetting count gives the retry another six polls before the failure dialog comes
            // back.
            count = 0;
            Constants.SCORE = 0.99; // a retry asks the server again
            handler.sendEmptyMessageDelayed(2222,1000);
        } else if (id == R.id.dialog_cancel) {
            this.finish();
        }
    }

    @SuppressWarnings("deprecation")
    private void preview() throws IOException {
        // 通过传入参数可以显式指定前置或者后置摄像头
        if (CommonUtils.hasFrontFacingCamera()) {
            camera =Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            camera = Camera.open(CameraInfo.CAMERA_FACING_BACK);
        }
        // Turns the landscape sensor output upright on a portrait screen.
        camera.setDisplayOrientation(90);
        Parameters params = camera.getParameters();
        List<Size> list = params.getSupportedPreviewSizes();
        Size size = list.get(0);
        // Forces 640x480; onPreviewFrame reads the size back from the parameters rather than
        // assuming it.
        params.setPreviewSize(640, 480);
        camera.setParameters(params);
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    private void createThread(){
        td = new Thread(new Runnable() {
            public void run() {
                try {
                    // The handler is passed along to the request.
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
            if(null != camera){
                // Covers a camera opened in onCreate before the surface existed: the display is
                // attached now.
                camera.setPreviewDisplay(surfaceViewOverlap.getHolder());
            } else if (td != null) {
                // back in front: the camera that surfaceDestroyed released opens again, and the
                // detection that it stopped goes on
                preview();
                // Polling resumes only if a 2222 poll was pending when the surface went away.
                if (!mIsStopped) {
                    handler.sendEmptyMessageDelayed(2222,1000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        // If a poll was queued, mIsStopped becomes false and surfaceCreated later re-posts it;
        // removing it stops polls against the released camera.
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
            // Interrupting only signals the request thread; it does not force it to stop.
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

    @SuppressWarnings("deprecation")
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Size size = camera.getParameters().getPreviewSize(); // 获取预览大小
        final int w = size.width; // 宽度
        final int h = size.height;
        // NV21 is the default preview format, so the raw frame can be wrapped and JPEG-encoded
        // directly.
        final YuvImage image = new YuvImage(data, ImageFormat.NV21, w, h, null);
        ByteArrayOutputStream os = new ByteArrayOutputStream(data.length);
        System.out.println("in2");
        // If encoding fails, update keeps the previous frame.
        if (!image.compressToJpeg(new Rect(0, 0, w, h), 100, os)) {
            return;
        }
        update = os.toByteArray();
        Bitmap bmp = BitmapFactory.decodeByteArray(update, 0,update.length);
        if (CommonUtils.hasFrontFacingCamera()) {
            // Front frames are turned 270 degrees and back frames 90, matching the 90-degree
            // display orientation set in preview.
            bitmapRotated = PicProcessUtils.rotaingImageView(270, bmp);
        } else {
            bitmapRotated = PicProcessUtils.rotaingImageView(90, bmp);
        }

        System.out.println("out2");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Re-encodes the rotated bitmap at quality 80, so update always holds the upright image.
        bitmapRotated.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        update = stream.toByteArray();
    }

    public Handler handler = new Handler() {
        // Base64 of the last detected face; showDialog copies it into the static updatearray.
        private JSONArray array;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3333:
                    // an answer that comes after the screen closed is dropped
                    if (!isFinishing()) {
                        showDialog();
                    }
                    break;
                case 2222:
                    if (camera != null) {
                        // Asks only for the next frame, while detection below uses the frame from
                        // an earlier poll, so the first poll usually finds update still null.
                        camera.setOneShotPreviewCallback(VideoActivity2.this);
                    }
                    // Polls run at 1s, 4s, 7s, 10s, 13s and 16s; count reaches 6 on the sixth, so
                    // the failure dialog appears about 16 seconds in, and that poll still runs
                    // detection.
                    count++;
                    if(count>5){

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showNormalDialog("消息","人脸检测失败，请重试");
                            }
                        });
                    }else{
                        handler.sendEmptyMessageDelayed(2222,3000);
                    }

                    int faceCount = 0;
                    if (update != null) {
                        // Only exactly one face moves on; zero or several faces just update the
                        // hint and keep polling.
                        faceCount = EwayTek.sharedInstance().eway_Detect(update, faceNums);
                        if (faceCount == 1) {
                            // Clears the queued poll so no more frames are checked while the
                            // result is handled.
                            handler.removeMessages(2222);
                            mTextInfo.setText("人脸识别过程中，请保持人脸位置");
                            startAnimation();
                            array  = new JSONArray();


                            FileService.saveFile(VideoActivity2.this, "face.jpg",update);
                            String encodedImage = Base64.encodeToString(update, Base64.DEFAULT);
                            array.put(encodedImage);
                            httpClientPost.filepath = FileService.filepath;
                            // With SCORE still 0.99 this starts the server request; a 3333 message
                            // later calls showDialog again.
                            showDialog();
                        } else if(faceCount == 0){
                            mTextInfo.setText("请将脸部移到方框内");
                        }else if(faceCount>1){
                            mTextInfo.setText("请将脸部移到方框内");
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        private void showDialog(){
            // The exact 0.99 value marks "no answer yet"; any other value is read as the server's
            // result.
            if (Constants.SCORE == 0.99){
                createThread();
                // A Java Thread cannot be started twice, so each request needs a newly created
                // one.
                td.start();
            } else if (Constants.SCORE < 0.99) {
                Intent intent = new Intent();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("livesuccess", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                td.interrupt();

                // The raw JPEG goes out as imagebyte and its encrypted, unwrapped Base64 form as
                // image, with resp carrying livesuccess true.
                byte[] encrypted = ds.DesEncrypt(inKey.getBytes(),update, Cipher.ENCRYPT_MODE);
                String encodedImage = Base64.encodeToString(encrypted, Base64.NO_WRAP);
                intent.putExtra("imagebyte",update);
                intent.putExtra("image",encodedImage);
                intent.putExtra("resp", jsonObject.toString());
                // 111 is the result code the caller receives along with this intent.
                setResult(111, intent);
                finish();
            } else if(Constants.SCORE > 0.99){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNormalDialog("消息","人脸检测失败，请重试");
                    }
                });
                td.interrupt();
            }
            // Overwrites the static array with this handler's last face image on every branch.
            updatearray = array;
        }
    };

    public  boolean isCameraUseable() {
        boolean canUse = true;
        Camera mCamera = null;
        try {
            // Camera.open() with no argument opens the first back-facing camera; reading and
            // writing its parameters back probes whether it actually works.
            mCamera = Camera.open();
            Camera.Parameters mParameters = mCamera.getParameters(); mCamera.setParameters(mParameters);
        } catch (Exception e) {
            canUse = false; }
        // Releases the probe camera only if it was opened, so the real preview can open it again.
        if (mCamera != null) {
            mCamera.release();
        }
        return canUse; }
}
