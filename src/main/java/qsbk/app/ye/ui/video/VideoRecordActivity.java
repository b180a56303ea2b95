/*
 * Runs a square video-capture screen: a camera preview on a TextureView, a record button that
 * moves through idle, recording and finished, and a hand-off of the finished file to
 * PublishActivity. The CameraRender listens to the TextureView and calls back here so the
 * CameraLoader is set up or released with the surface. startRecord creates a MediaRecorder, makes
 * it the renderer's sink and starts a 50 ms tick chain on mHandler that fills the progress bar and
 * stops the take at mMaxTime. stopRecord detaches the sink, releases the camera, stops the
 * recorder on a worker thread and then shows the take in VideoPlayView. mRecordState, mFilePath
 * and isCameraEnabled are shared by click handling, lifecycle callbacks and the timer, and an
 * empty mFilePath means there is no take.
 */
package qsbk.app.ye.ui.video;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import qsbk.app.ye.R;
import qsbk.app.ye.localization.LocalPath;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.ui.widget.VideoPlayView;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.videotools.camera.CameraHelper;
import qsbk.app.ye.videotools.camera.CameraLoader;
import qsbk.app.ye.videotools.camera.CameraRender;
import qsbk.app.ye.videotools.recorder.MediaRecorder;

public class VideoRecordActivity extends BaseActivity implements CameraRender.SurfaceListener, View.OnClickListener {

    private static final String TAG = VideoRecordActivity.class.getSimpleName();
    /**
     * Recording caps in milliseconds; the max_time view switches mMaxTime between these two
     * values.
     */
    public static final int TEN_SECONDS = 10000;
    public static final int ONE_MINUTE = 60000;
    private int mScreenWidth;
    private ImageView mCloseView;
    private TextureView mTextureView;
    private View mMaskView;
    private ImageView mOverturnView;
    private ImageView mFlashView;
    private ImageView mNextView;
    private ProgressBar mProgressBar;
    private TextView mTimeMaxView;
    private ImageView mRecordBtn;
    private ImageView mDeleteView;
    private LinearLayout mOperationLayout;
    private RelativeLayout mCameraTitleRl;

    // 最大录制时长，默认10s
    private int mMaxTime = TEN_SECONDS;

    /**
     * The three values of mRecordState; initStateView maps each one to the mask, local-picker and
     * record-button look.
     */
    private final int STATE_IDEL = 0;
    private final int STATE_RECORDING = 1;
    private final int STATE_FINISHED = 2;
    /**
     * Read by mTimerTask on every tick, so any value other than STATE_RECORDING ends the tick
     * chain.
     */
    private volatile int mRecordState = STATE_IDEL;

    private CameraHelper mCameraHelper = null;
    private CameraRender mRenderer = null;
    private CameraLoader mCamera = null;
    private MediaRecorder mRecorder = null;
    private RelativeLayout mVideoPreviewRl;
    private VideoPlayView mVideoPlayView;
    private String mFilePath;
    /**
     * Written only in onSurfaceTextureAvailable and false until a camera setup succeeds, so
     * pressing record before that shows the settings dialog instead of recording.
     */
    private boolean isCameraEnabled = false;
    private  ImageView mLocalView;
    /**
     * Mirrors the flash icon and is forced back to false when the front camera is chosen.
     */
    private boolean mIsFlashOn = false;

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        initWidget();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_record;
    }

    /**
     * Called by the renderer when the surface appears and from onResume when a surface already
     * exists. A thrown setup error and a camera that reports itself disabled are handled the same
     * way: the settings dialog is shown and recording stays blocked.
     */
    @Override
    public void onSurfaceTextureAvailable() {
        if (mCamera != null) {

            try {
                mCamera.setUpCamera();
            }catch (Exception e){
                askCameraPermission();
                isCameraEnabled = false;
                return;
            }
            if(!mCamera.isCameraEnable()){
                askCameraPermission();
                isCameraEnabled = false;
            }else{
                isCameraEnabled = true;
            }
        }
    }

    @Override
    public void onSurfaceTextureDestroyed() {
        // The camera is tied to the preview surface, so losing the surface releases it.
        if (mCamera != null) {
            mCamera.releaseCamera();
        }
    }

    /**
     * Timer tick in milliseconds. Both caps are multiples of it (10000 / 50 = 200 ticks, 60000 /
     * 50 = 1200 ticks). mTimerTask ends the recording at the first tick at or past the cap, also
     * when the cap is lowered below the time already recorded.
     */
    private int RECORDING_INTERVAL_TIME = 50;
    private int mTime = 0;
    /**
     * Created during field initialisation on the main thread, so posted runnables, including the
     * recorder's completion step, run on the UI thread. The callback returns false and is used for
     * nothing else; the handler only carries posted runnables.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown, recording or not.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       }




    /**
     * Runs from initView. It reads the screen width, which later sizes both the square preview and
     * the operation bar's offset, and wires every control to this activity's onClick.
     */
    private void initWidget() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        mScreenWidth = displaymetrics.widthPixels;
        mCameraTitleRl = (RelativeLayout) findViewById(R.id.camera_operation);

        mCloseView = (ImageView) findViewById(R.id.close);
        mCloseView.setOnClickListener(this);
        mNextView = (ImageView) findViewById(R.id.next);
        mNextView.setOnClickListener(this);
        mNextView.setVisibility(View.INVISIBLE);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        mRenderer = new CameraRender(this);
        mTextureView = (TextureView) findViewById(R.id.textureview);
        mTextureView.setSurfaceTextureListener(mRenderer);
        mRenderer.setTextureView(mTextureView);
        // Tap coordinates go straight to the camera as a focus point; returning false lets the
        // touch carry on to any other handling.
        mTextureView.setOnTouchListener(new android.view.View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mCamera.focus((int) event.getX(), (int) event.getY());
                return false;
            }
        });

        mCameraHelper = new CameraHelper(this);
        // Opens camera id 0 and hands over the main looper, so the loader's callbacks can reach
        // the UI thread.
        mCamera = new CameraLoader(0, mCameraHelper, mRenderer, getMainLooper());

        mOperationLayout = (LinearLayout) findViewById(R.id.operation);
        mMaskView = findViewById(R.id.mask);
        mOverturnView = (ImageView) findViewById(R.id.overturn);
        mOverturnView.setOnClickListener(this);
        mFlashView = (ImageView) findViewById(R.id.flash);
        mFlashView.setOnClickListener(this);
        // The icon starts in the off state to match mIsFlashOn being false.
        mFlashView.setImageResource(R.drawable.video_flash_forbid);
        mTimeMaxView = (TextView) findViewById(R.id.max_time);
        mTimeMaxView.setOnClickListener(this);
        mRecordBtn = (ImageView) findViewById(R.id.record_btn);
        mRecordBtn.setOnClickListener(this);
        mDeleteView = (ImageView) findViewById(R.id.delete);
        mDeleteView.setOnClickListener(this);
        mDeleteView.setVisibility(View.INVISIBLE);
        mLocalView = (ImageView)findViewById(R.id.local);
        mLocalView.setVisibility(View.VISIBLE);
        mLocalView.setOnClickListener(this);
        mVideoPreviewRl = (RelativeLayout) findViewById(R.id.video_preview);
        mVideoPlayView = (VideoPlayView) findViewById(R.id.video_play);
        // On a playback error the preview is set up again with the same path. Returning false
        // means MediaPlayer also reports completion to its completion listener.
        mVideoPlayView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showVideoPreview();
                return false;
            }
        });

        // Posting defers the layout work until after the first layout pass, when mCameraTitleRl
        // has a measured height; run sooner, getHeight would return 0.
        mCameraTitleRl.post(new Runnable() {
            @Override
            public void run() {
                initVideo();
            }
        });
    }

    /**
     * Reposts itself only while recording, so changing mRecordState or reaching the cap ends the
     * chain. Example: with a bar max of 100 and the 10 s cap, at mTime 2500 the progress is
     * 2500 * 100 / 10000 = 25.
     */
    private Runnable mTimerTask = new Runnable() {
        @Override
        public void run() {
            if (mRecordState == STATE_RECORDING) {
                mHandler.postDelayed(mTimerTask, RECORDING_INTERVAL_TIME);
                mTime = mTime + RECORDING_INTERVAL_TIME;
                // Integer math with the product taken first, so the bar moves in whole steps and
                // reaches its max exactly at the cap.
                mProgressBar.setProgress( mTime * mProgressBar.getMax() / mMaxTime);
                if(mTime >= mMaxTime){
                    // Drops the repost queued a few lines above, so no tick runs after the
                    // recording is finished.
                    mHandler.removeCallbacks(mTimerTask);
                    finishVideoRecord();
                }
            }

        }
    };

    /**
     * Plays the take in a square of screen-width size and hides the camera preview in its place.
     */
    private void showVideoPreview() {

        mVideoPlayView.setParams(mFilePath, true, mScreenWidth, mScreenWidth);

        mTextureView.setVisibility(View.GONE);
        mVideoPreviewRl.setVisibility(View.VISIBLE);
        mVideoPlayView.setVisibility(View.VISIBLE);
    }

    /**
     * Destroys the player but leaves the camera preview hidden, so it is always paired with
     * recoveryRecordView, which shows the preview again.
     */
    private void hideVideoPreview() {
        mVideoPreviewRl.setVisibility(View.INVISIBLE);
        mVideoPlayView.setVisibility(View.INVISIBLE);
        mVideoPlayView.destroy();
    }

    /**
     * Set in onResume when a finished take is resumed without a surface, and read and cleared by
     * the delete handler.
     */
    private boolean isFromOtherApp = false;

    private void finishVideoRecord() {
        stopRecord();
    }

    /**
     * Restores the capture controls for the current camera: the flash button only for a facing
     * that is not front, and the local picker only on API 16 and above. It then discards the take.
     */
    private void recoveryRecordView() {
        if (mCamera.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT)
            mFlashView.setVisibility(View.INVISIBLE);
        else
            mFlashView.setVisibility(View.VISIBLE);
        mTextureView.setVisibility(View.VISIBLE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)  mLocalView.setVisibility(View.VISIBLE);

        deleteFile();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play:
                mVideoPlayView.play();
                break;
            case R.id.close:
                forceBack();
                break;

            // Publishing is offered only after a take exists; the next view stays invisible until
            // then.
            case R.id.next: {
                gotoPublish();
            }
            break;

            case R.id.flash: {
                if (mIsFlashOn) {
                    mIsFlashOn = false;
                    mFlashView.setImageResource(R.drawable.video_flash_forbid);
                } else {
                    mIsFlashOn = true;
                    mFlashView.setImageResource(R.drawable.video_flash_open);
                }
                mCamera.setFlashState(mIsFlashOn);
            }
            break;

            case R.id.max_time: {
                // Also restores the enabled background that startRecord swapped out.
                mTimeMaxView.setBackgroundResource(R.drawable.video_time_max);
                if (mMaxTime == TEN_SECONDS) {
                    mTimeMaxView.setText("60s");
                    mMaxTime = ONE_MINUTE;
                } else {
                    mTimeMaxView.setText("10s");
                    mMaxTime = TEN_SECONDS;
                }
            }
            break;

            case R.id.overturn: {
                // After the switch, the facing decides the flash control: a back camera shows it,
                // and any other facing hides it and resets it.
                mCamera.switchCamera();
                if (mCamera.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mFlashView.setVisibility(View.VISIBLE);
                } else {
                    // 前置摄像头无闪光灯
                    mFlashView.setVisibility(View.INVISIBLE);
                    mIsFlashOn = false;
                    mFlashView.setImageResource(R.drawable.video_flash_forbid);
                    mCamera.setFlashState(false);// 重置
                    return;
                }
            }
            break;

            // Returns the screen to an empty idle state: clears progress and buttons, discards the
            // take and shows the camera preview again.
            case R.id.delete: {
                mNextView.setVisibility(View.INVISIBLE);
                mDeleteView.setVisibility(View.INVISIBLE);
                mProgressBar.setProgress(0);
                hideVideoPreview();
                recoveryRecordView();
                mRecordState = STATE_IDEL;
                initStateView(mRecordState);
                // After a resume in the finished state whose surface went away, this direct camera
                // setup is skipped once and the flag is cleared.
                if(!isFromOtherApp) mCamera.setUpCamera();
                isFromOtherApp = false;
            }
            break;

            // One button serves three roles by state: stop while recording, start while idle,
            // publish when finished.
            case R.id.record_btn: {
                if(!isCameraEnabled){
                    askCameraPermission();
                    break;
                }

                if (mRecordState == STATE_RECORDING) {
                    finishVideoRecord();
                } else if (mRecordState == STATE_IDEL) {
                    // A leftover take is removed before startRecord creates a new file path.
                    if (!TextUtils.isEmpty(mFilePath)) {
                        hideVideoPreview();
                        recoveryRecordView();
                    }
                    startRecord();
                } else {
                    gotoPublish();
                }
            }
            break;

            case R.id.local:
            {
                // Passes the current cap as "maxTime" to the picker, then closes this screen so it
                // does not stay on the back stack.
                Intent i = new Intent(this,VideoPickerActivity.class);
                i.putExtra("maxTime",mMaxTime);
                startActivity(i);
                finish();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The 480 × 480 size sent here matches the dimension startRecord gives the recorder. "camera"
     * marks where the video came from.
     */
    private void gotoPublish() {
        Intent intent = new Intent(this, PublishActivity.class);
        intent.putExtra("video_path", mFilePath);
        intent.putExtra("video_width", 480);
        intent.putExtra("video_height", 480);
        intent.putExtra("video_from", "camera");
        startActivity(intent);
        finish();
    }

    /**
     * Sets mFilePath as a side effect, so from this point on the take counts as existing even
     * before any data is written. Example: a call at 1700000000000 ms gives the path of the CAMERA
     * folder followed by 1700000000000.mp4.
     */
    private String createVideoFilePath() {
        String videoFileName = System.currentTimeMillis() + ".mp4";
        mFilePath = getVideoPath() + videoFileName;
        return mFilePath;
    }

    /**
     * Creates the folder when it is missing. Any failure is swallowed and the path is returned
     * anyway.
     */
    private String getVideoPath() {
        String path = LocalPath.CAMERA + File.separator;
        File dirFile;
        try {
            dirFile = new File(path);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
        } catch (Exception e) {

        }

        return path;
    }

    /**
     * Empties mFilePath at once and deletes the take's file on its own thread. An empty path means
     * there is no take.
     */
    private void deleteFile() {
        final String filePath = mFilePath;
        mFilePath = "";
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(filePath)) {
                    File file = new File(filePath);
                    if (file.exists())
                        file.delete();
                }
            }
        }).start();
    }


    private void initVideo() {
        resetOtherView();
    }

    /**
     * Makes the preview a square as wide as the screen and puts the operation bar right below it.
     * Example: with a width of 1080 and a title bar height of 120, topMargin is 1200.
     */
    private void resetOtherView() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTextureView.getLayoutParams();
        params.width = mScreenWidth;
        params.height = mScreenWidth;
        mTextureView.setLayoutParams(params);

        RelativeLayout.LayoutParams operationParams = (RelativeLayout.LayoutParams) mOperationLayout.getLayoutParams();
        operationParams.topMargin = mScreenWidth + mCameraTitleRl.getHeight();
        mOperationLayout.setLayoutParams(operationParams);
    }

    /**
     * Recording and finished look the same apart from the record-button image: both show the mask
     * and hide the local picker.
     */
    private void initStateView(int state) {
        switch (state) {
            case STATE_IDEL:
                mMaskView.setVisibility(View.GONE);
                mLocalView.setVisibility(View.VISIBLE);
                mRecordBtn.setImageResource(R.drawable.video_record_selector);
                break;
            case STATE_RECORDING:
                mMaskView.setVisibility(View.VISIBLE);
                mLocalView.setVisibility(View.INVISIBLE);
                mRecordBtn.setImageResource(R.drawable.video_recording_selector);
                break;
            case STATE_FINISHED:
                mMaskView.setVisibility(View.VISIBLE);
                mLocalView.setVisibility(View.INVISIBLE);
                mRecordBtn.setImageResource(R.drawable.video_finish_selector);
                break;
            default:
                break;
        }
    }

    /**
     * Nothing changes when external storage is not mounted; the user gets a centred toast instead.
     */
    private void startRecord() {

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast toast = Toast.makeText(this, "SD卡异常...", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            LogUtils.d(TAG, "SD卡异常...");
            return;
        }

        mTimeMaxView.setBackgroundResource(R.drawable.video_time_max_forbid);
        // The state is set before the first tick is posted, so the tick sees STATE_RECORDING and
        // keeps the chain going.
        mRecordState = STATE_RECORDING;
        initStateView(mRecordState);
        mTime = 0;
        // A new recorder is made for each take: the output path is set, then the size, then
        // prepare and start. The renderer sink is attached last, so frames reach a recorder that
        // has already started.
        mRecorder = MediaRecorder.create();
        mRecorder.setOutputFile(createVideoFilePath());
        mRecorder.setDimension(480, 480);
        mRecorder.prepare();
        mRecorder.start();
        mHandler.postDelayed(mTimerTask, RECORDING_INTERVAL_TIME);
        mRenderer.setSink(mRecorder);
    }

    /**
     * The sink is detached before the recorder stops, so no frame is handed over during the stop.
     * stop runs on a worker thread, and the preview and the move to STATE_FINISHED are posted back
     * to the UI thread only after it returns.
     */
    private void stopRecord() {
        mTimeMaxView.setBackgroundResource(R.drawable.video_time_max);
        mRenderer.setSink(null);
        mCamera.releaseCamera();
        if (mRecorder != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mRecorder.stop();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showVideoPreview();
                            mDeleteView.setVisibility(View.VISIBLE);
                            mRecordState = STATE_FINISHED;
                            initStateView(mRecordState);
                        }
                    });
                }
            }).start();

        }
    }

    /**
     * Leaves synchronously: the recorder is stopped with stop(true) on this thread, and a take is
     * cleaned up before finish. The activity closes whether or not a recording existed.
     */
    private void forceBack() {
        mTimeMaxView.setBackgroundResource(R.drawable.video_time_max);
        mRenderer.setSink(null);
        mCamera.releaseCamera();
        if (mRecorder != null) {
            mRecorder.stop(true);
            if (!TextUtils.isEmpty(mFilePath)) {
                hideVideoPreview();
                recoveryRecordView();
            }
            mRecordState = STATE_IDEL;
            initStateView(mRecordState);
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Released on every pause. The camera is set up again from onResume, or from
        // onSurfaceTextureAvailable when the surface was recreated.
        mCamera.releaseCamera();
    }

    /**
     * The positive button opens the general system Settings screen; the negative one only closes
     * the dialog.
     */
    private void askCameraPermission(){
        new AlertDialog.Builder(this)
                .setMessage("请打开手机\"设置\"，找到\"火山\"，开启视频拍摄相关权限")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * super.onResume runs last, after the preview or the camera has been restored.
     */
    @Override
    protected void onResume() {

        // Returning to a finished take shows its preview again and, when the surface went away
        // meanwhile, marks the resume for the delete handler. A surface kept across the pause gets
        // no new onSurfaceTextureAvailable, so the camera released in onPause is set up here.
        if (mRecordState == STATE_FINISHED) {

            showVideoPreview();
            isFromOtherApp = mRenderer.getSurfaceTexture() == null;
        } else if (mRenderer.getSurfaceTexture() != null) {
            onSurfaceTextureAvailable();
        }

        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
