/*
 * Runs a camera-based face check and returns the captured photo to the caller. Once the camera
 * permission is granted, a preview is opened on the overlay surface and a handler loop starts.
 * Every three seconds the loop asks for one preview frame, which onPreviewFrame turns into a
 * rotated JPEG held in update. Each tick also runs EwayTek face detection on the latest JPEG. When
 * exactly one face is found, the loop stops, the image is saved and base64-encoded, and showDialog
 * decides from Constants.SCORE whether to start a network thread, return a DES-encrypted result,
 * or offer a retry dialog.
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoRebortActivity extends Activity implements CenterDialog.OnCenterItemClickListener, Camera.PreviewCallback,
        SurfaceHolder.Callback
    {
        private final static String TAG = "FacePlugin:LivenessActivity";

        /**
         * Set in onCreate, and cleared in onDestroy only while it still points at this activity,
         * so a newer instance is not wiped.
         */
        public static VideoRebortActivity instance;

        /**
         * Records in surfaceDestroyed whether the detection loop was idle, so that surfaceCreated
         * restarts it only if it was running.
         */
        private boolean mIsStopped = true;


        private ExecutorService mLivenessExecutor = null;

        private TitleBar mTitleBar = null;

        private SurfaceHolder holder;
        private Camera camera;
        private SurfaceView surfaceFaceOverlap;
        private SurfaceView surfaceVerticalLine;
        private SurfaceView surfaceViewOverlap;

        private CenterDialog centerDialog;
        private Thread td;
        private TextView mTextInfo;
        private ImageView myimage;
        /**
         * Latest preview frame as JPEG bytes; null until the first one-shot preview callback has
         * fired, and replaced on every callback.
         */
        private byte[] update;
        private Bitmap bitmapRotated;

        private final String url = "liveness";

        /**
         * Counts retry dialogs shown; after three, the retry button is hidden.
         */
        private int liveCount = 0;


        private Animation verticalAnimation = null;


        @Override
        protected void onCreate (Bundle savedInstanceState)
            {

                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_face_plugin1);
                ds=new Des();
                // The same key string is passed again to DesEncrypt in showDialog.
                ds.setKey(inKey);//秘钥
                // The probe result is only logged; setup goes on whatever it returns.
                boolean iscamer = isCameraUseable();
                Log.e("iscamer",iscamer+"");
                updatearray=new JSONArray();
                // Opens the camera right away if the permission is already granted; otherwise the
                // camera waits for the permission result.
                permission();

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                liveCount = 0; //影藏设置按钮次数
                // Exactly 0.99 is the value that makes showDialog start the request thread.
                Constants.SCORE = 0.99;
                instance = this;
                initTitleBar();
                mTextInfo = (TextView) findViewById(R.id.textInfo);
                surfaceViewOverlap = (SurfaceView) findViewById(R.id.surfaceViewOverlap);
                surfaceVerticalLine = (SurfaceView) findViewById(R.id.surfaceVerticalLine);
                surfaceFaceOverlap = (SurfaceView) findViewById(R.id.surfaceFaceOverlap);
                centerDialog = new CenterDialog(this, R.layout.dialog_center_layout, new int[]{
                        R.id.dialog_cancel, R.id.dialog_sure});
                centerDialog.setOnCenterItemClickListener(this);
                holder = surfaceViewOverlap.getHolder();//得到SurfaceHolder对象
                holder.addCallback(this);
                // Push-buffer type lets the camera preview draw straight into this surface.
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);//设置Surface不维护自己的缓冲区，而是等待屏幕的渲染引擎将内容推送到用户面前。


            }
        /**
         * Opens the preview, then the SDK, then schedules the first detection tick after one
         * second; the loop needs the camera and SDK ready before it fires.
         */
        private void initCamera() {
            try {
                preview();
            } catch (IOException e) {
                e.printStackTrace();
            }
            initEwaytk();
            myimage = (ImageView) findViewById(R.id.myimage);
            // The first tick usually finds update still null and only requests a frame; detection
            // starts on the next tick.
            handler.sendEmptyMessageDelayed(2222, 1000);
        }
        /**
         * Three outcomes: if granted, the camera starts at once; if a rationale is due, a dialog
         * points to the app settings; otherwise the system prompt is shown.
         */
        private void permission() {
            /**
             * 获取摄像头权限，首先判断是否已经授权，如果已经授权就执行相对应的代码，如果没有授予该权限就会弹出一个对话框
             */
            if (ContextCompat.checkSelfPermission(VideoRebortActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                //判断用户是否曾经拒绝过该权限，返回false则代表用户拒绝不再提示信息，返回true的话说明用户第一次拒绝或者没有勾选"不再提示"
                if (ActivityCompat.shouldShowRequestPermissionRationale(VideoRebortActivity.this, Manifest.permission.CAMERA)) {
                    new AlertDialog.Builder(VideoRebortActivity.this).setMessage("需要开启权限才能使用此功能")

                            .setPositiveButton("设置", new DialogInterface.OnClickListener() {//提供点击事件的监听
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent intent = new Intent();
                                    //跳转到应用设置界面
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);

                                }
                            }).setNegativeButton("取消",null).create().show();
                } else {//申请授权权限，弹出对话框
                    // Request code 1111 is the one onRequestPermissionsResult checks.
                    ActivityCompat.requestPermissions(VideoRebortActivity.this, new String[]{Manifest.permission.CAMERA},1111);
                }
            }else {
                initCamera();
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // A denial or an empty result leaves the camera closed.
            if (requestCode == 1111 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initCamera();
            }
        }
        private void initEwaytk() {
            //EwayTek sdk init
            EwayTek.sharedInstance().eway_InitSDK(this);
            // The thread is only built here, not started; a non-null td is also what
            // surfaceCreated uses to tell that the camera was set up before.
            createThread();
        }

        private void initTitleBar ()
            {
                mTitleBar = (TitleBar) findViewById(R.id.titleBar);
                mTitleBar.setLeftImageResource(R.drawable.back_white);
                mTitleBar.setLeftTextColor(Color.WHITE);
                mTitleBar.setLeftClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick (View v)
                            {
                                finish();
                            }
                    });
                mTitleBar.setTitle("实名认证");
                mTitleBar.setTitleColor(Color.WHITE);
                mTitleBar.setTitleSize(20f);
            }
        /***
         * 开始动画
         */
        private void startAnimation ()
            {
                // The guard runs the setup once; later calls keep the animation that is already
                // running.
                if (verticalAnimation == null)
                    {
                        surfaceVerticalLine.clearAnimation();

                        int startX = surfaceFaceOverlap.getLeft();
                        int endX = surfaceFaceOverlap.getRight();
                        int faceWidth = endX - startX;
                        // Positions are scaled from a 720-wide reference to the real overlay
                        // width. For example, a 1080-pixel overlay gives rate 1.5, startX 113,
                        // width 855, startY 53 and endY 915.
                        float rate = faceWidth / (720 * 1.0f);
                        startX = Math.round(75 * rate);
                        faceWidth = Math.round(570 * rate);
                        int startY = Math.round(35 * rate);
                        int endY = Math.round(610 * rate);

                        ViewGroup.LayoutParams layoutParams = surfaceVerticalLine.getLayoutParams();
                        layoutParams.width = faceWidth;
                        // The line is 3/430 of its width tall, so 855 wide gives round(5.965) = 6
                        // pixels.
                        layoutParams.height = Math.round(faceWidth * 1.0f / 430 * 3);

                        // The line keeps the same X and sweeps from startY to endY every three
                        // seconds, forever.
                        verticalAnimation = new TranslateAnimation(startX, startX, startY, endY);
                        verticalAnimation.setDuration(3000);
                        verticalAnimation.setRepeatCount(Animation.INFINITE);

                        surfaceVerticalLine.setVisibility(View.VISIBLE);
                        surfaceVerticalLine.startAnimation(verticalAnimation);
                    }
            }

        private void showNormalDialog (String title, String message)
            {
                Button btnSure = (Button) centerDialog.findViewById(R.id.dialog_sure);
                // Calls one to three only count; from the fourth call on, the retry button is
                // hidden and only cancel is left. Once hidden, the button stays gone.
                if (liveCount < 3)
                    {
                        liveCount++;
                }else{
                        btnSure.setVisibility(View.GONE);
                    }

                centerDialog.show();
            }

        @Override
        public void OnCenterItemClick (CenterDialog dialog, View view)
            {
                int id = view.getId();
                if (id == R.id.dialog_sure)
                    {
                        count=0;
                        Constants.SCORE = 0.99; // a retry asks the server again
                        // Resetting count gives the retry a fresh budget of detection ticks before
                        // the failure dialog appears again.
                        handler.sendEmptyMessageDelayed(2222, 1000);
                    }
                else if (id == R.id.dialog_cancel)
                    {
                        finish();
                    }
            }

        /**
         * Fires once per setOneShotPreviewCallback. It converts the NV21 frame to JPEG at quality
         * 100, decodes it, rotates it, and re-encodes it at quality 80 into update.
         */
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            Camera.Size size = camera.getParameters().getPreviewSize(); //获取预览大小
            final int w = size.width; //宽度
            final int h = size.height;
            final YuvImage image = new YuvImage(data, ImageFormat.NV21, w, h, null);
            ByteArrayOutputStream os = new ByteArrayOutputStream(data.length);
            System.out.println("in2");//这里存储byte数组接收捕获的预览图片
            // If compression fails, the previous update stays as it was.
            if (!image.compressToJpeg(new Rect(0, 0, w, h), 100, os)) {
                return;
            }
            update = os.toByteArray();
            Bitmap bmp = BitmapFactory.decodeByteArray(update, 0, update.length);

            // The front camera frame is turned 270 degrees and the back camera frame 90 degrees,
            // matching the camera that preview opened.
            if (CommonUtils.hasFrontFacingCamera()) {
                bitmapRotated = PicProcessUtils.rotaingImageView(270, bmp);
            } else {
                bitmapRotated = PicProcessUtils.rotaingImageView(90, bmp);
            }
            System.out.println("out2");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmapRotated.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            update = baos.toByteArray();
        }
        /**
         * Output buffer handed to eway_Detect on every tick.
         */
        private int[] faceNums = new int[1024];
        public Handler handler;
        private int count = 0;
        private   JSONArray  array ;
        /**
         * Static, so the last array from showDialog outlives this activity instance.
         */
        private static JSONArray updatearray;
        private Des ds;
        private String inKey="YOUR_KEY";

        {
            // Created in an instance initializer, so handler already exists before onCreate, which
            // schedules messages on it.
            handler = new Handler()
            {
                public void handleMessage(Message msg)
                    {
                        super.handleMessage(msg);
                        switch (msg.what)
                            {


                                // Each tick requests a new frame but detects on the frame captured
                                // by an earlier tick. Ticks one to five reschedule themselves
                                // after three seconds; the sixth shows the failure dialog and
                                // stops rescheduling.
                                case 2222://人脸识别
                                    if (camera != null)
                                        {
                                            camera.setOneShotPreviewCallback(VideoRebortActivity.this);
                                        }
                                    count++;
                                    if(count<=5){
                                        handler.sendEmptyMessageDelayed(2222, 3000);
                                    }else {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                showNormalDialog("消息", "人脸检测失败，请重试");
                                            }
                                        });
                                    }

                                    // No frame has been captured yet, so detection is skipped this
                                    // tick.
                                    if (update == null)
                                        break;
                                    int faceCount = EwayTek.sharedInstance().eway_Detect(update, faceNums);
                                    if (faceCount == 1)
                                        {
                                            // Drops the pending tick, so no more frames are
                                            // requested while the result is handled.
                                            handler.removeMessages(2222);
                                            mTextInfo.setText("人脸识别过程中，请保持人脸位置");
                                            startAnimation();
                                             array = new JSONArray();
                                            // The saved file path is copied into the face.utils
                                            // httpClientPost before showDialog may start the
                                            // thread that calls it.
                                            FileService.saveFile(VideoRebortActivity.this, "face.jpg",update);
                                            String encoded = Base64.encodeToString(update, Base64.DEFAULT);
                                            array.put( encoded);//将编码后的图片放入
                                            hand.certification.yiwei.com.ewaymoudle.face.utils.httpClientPost.filepath=FileService.filepath;
                                            showDialog();
                                        }
                                    else if (faceCount == 0)
                                        {
                                            mTextInfo.setText("请将脸部移到方框内");
                                        }
                                    else if (faceCount > 1)
                                        {
                                            mTextInfo.setText("请将脸部移到方框内");
                                        }
                                    break;

                                // Lets code holding the handler ask for showDialog to be run again
                                // on this thread.
                                case 3333:
                                    // an answer that comes after the screen closed is dropped
                                    if (!isFinishing()) {
                                        showDialog();
                                    }

                                    break;

                            }
                    }
                // Chooses by Constants.SCORE: exactly 0.99 starts a new request thread, below 0.99
                // returns the photo and finishes, and above 0.99 shows the retry dialog. In every
                // case, array is kept in updatearray.
                private void showDialog() {
                    if(Constants.SCORE==0.99){
                        // A Thread can be started only once, so a fresh one is built before each
                        // start.
                        createThread();
                        td.start();
                    }else if(Constants.SCORE<0.99){
                        Intent intent=new Intent();
                            JSONObject jsonObject=new JSONObject();
                            try
                            {
                                jsonObject.put("livesuccess",true);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        td.interrupt();
                                // The JPEG is DES-encrypted with the key bytes and base64-encoded
                                // without line breaks; the raw bytes are sent alongside it.
                                String encoded = Base64.encodeToString(ds.DesEncrypt(inKey.getBytes(), update, Cipher.ENCRYPT_MODE), Base64.NO_WRAP);
                            intent.putExtra("imagebyte",update);
                            intent.putExtra("image",encoded);
                            intent.putExtra("resp",jsonObject.toString());
                            // Result code 111 carries the livesuccess flag, the raw image and the
                            // encrypted image back to the caller.
                            setResult(111,intent);
                        finish();
                    }else if(Constants.SCORE>0.99){
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run ()
                            {
                                showNormalDialog("消息", "人脸检测失败，请重试");
                            }
                        });
                        td.interrupt();
                    }
                    updatearray=array;
                }
            };
        };

        //创建子线程用于联网请求
        private void createThread() {
            // Runs the blocking upload off the main thread and passes the handler so the reply can
            // come back.
            td = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        hand.certification.yiwei.com.ewaymoudle.face.utils.httpClientPost.HttpClientPost(handler);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * On the first creation, the camera opened in onCreate is attached to the surface that now
         * exists. After surfaceDestroyed has released the camera, td being non-null marks a return
         * to the screen.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                if (camera != null) {
                    camera.setPreviewDisplay(surfaceViewOverlap.getHolder());
                } else if (td != null) {
                    // back in front: the camera that surfaceDestroyed released opens again, and the
                    // detection that it stopped goes on
                    preview();
                    // Only resumes the loop if a tick was pending when the surface went away.
                    if (!mIsStopped) {
                        handler.sendEmptyMessageDelayed(2222, 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Prefers the front camera and fixes the preview at 640x480. A camera that cannot be
         * opened throws at the open call.
         */
        private void preview() throws IOException {
            if (CommonUtils.hasFrontFacingCamera()) {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            }
            else {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            }
            // A 90-degree display turn shows the landscape sensor image upright on a portrait
            // screen.
            camera.setDisplayOrientation(90);//调整预览界面旋转角度
            Camera.Parameters parameters = camera.getParameters();
            //获取相机所支持的分辨率
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

            Camera.Size size = sizes.get(0);
            parameters.setPreviewSize(640, 480);
            camera.setParameters(parameters);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera != null) {
                camera.stopPreview();//停止预览
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
            // Saves whether a tick was pending before the pending ticks are removed, so
            // surfaceCreated can tell a running loop from a stopped one.
            mIsStopped = !handler.hasMessages(2222);
            handler.removeMessages(2222);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Frees the camera and stops the request thread so that nothing outlives the activity;
            // clearing handler ends the use of it here.
            if (instance == this) {
                instance = null;
            }
            if (td != null) {
                td.interrupt();
            }
            if (camera != null) {
                camera.stopPreview();//停止预览
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }

            if (handler != null) {
                handler = null;
            }
        }


    /**
     * Checks the default camera by opening it and writing its own parameters back. Any exception,
     * including the one from a null camera when none exists, yields false; the camera is always
     * released again.
     */
    public boolean isCameraUseable(){
        boolean canUse = true;
        Camera mCamera = null;
        try
        {
            mCamera = Camera.open();
            Camera.Parameters mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
        } catch(Exception e)
        {
            canUse = false;
        }
        if(mCamera != null)
        {
            mCamera.release();
        }
        return canUse;
    }
}
