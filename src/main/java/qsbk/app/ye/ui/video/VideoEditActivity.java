/*
 * Lets the user cut a span out of a local video file and re-encode it for publishing. initData
 * reads the duration and attaches a MediaPlayer once the preview surface exists. After layout,
 * initFrames maps strip pixels to milliseconds and fills the strip with thumbnails on a background
 * thread. The drag bars move mLeftX and mRightX inside the visible strip, and the horizontal
 * scroll offset is added to both when they are converted to video time. The thumbnail thread and
 * the encoding thread both read frames through getFrame, which shares the retriever with onDestroy
 * under the activity's lock.
 */
package qsbk.app.ye.ui.video;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import qsbk.app.ye.R;
import qsbk.app.ye.localization.LocalPath;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.ToastUtil;
import qsbk.app.ye.util.WindowUtils;
import qsbk.app.ye.videotools.recorder.MediaRecorder;

/**
 * Picks a span of at most maxTime from an imported video: the frame strip scrolls through the
 * video, the two drag bars bound the span. "Next" re-encodes the span as a 480 x 480 take through
 * MediaRecorder and hands it to PublishActivity.
 */
@TargetApi(16)
public class VideoEditActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    private static final String TAG = VideoEditActivity.class.getSimpleName();
    /**
     * Side in pixels of every encoded frame and of the output, which is passed to PublishActivity
     * as both its width and its height.
     */
    private static final int VIDEO_SIZE = 480;
    /**
     * One encoded frame every 66 ms, about 15 frames a second.
     */
    private static final int FRAME_INTERVAL = 66;

    private String mPath;
    private int mMaxTime;
    /**
     * Video length in ms. It stays 0 when the metadata can't be read, and initData then closes the
     * screen.
     */
    private long mDuration;
    /**
     * Shared by the thumbnail and encoding threads; onDestroy sets it to null under the same lock
     * that getFrame takes.
     */
    private MediaMetadataRetriever mRetriever;

    private TextureView mPlayView;
    private ImageView mPlayButton;
    private MediaPlayer mPlayer;
    private HorizontalScrollView mFrameScroll;
    private LinearLayout mFrameLayout;
    private View mLeftBar, mRightBar, mShadeLeft, mShadeRight;
    private TextView mCropTime;

    /**
     * Strip width in pixels. It is 0 until initFrames runs, and the touch, play and next handlers
     * do nothing while it is 0.
     */
    private int mStripWidth;
    /**
     * Pixels of strip per millisecond of video.
     */
    private float mPxPerMs;
    /**
     * Bar positions in pixels from the visible left edge of the strip, without the scroll offset;
     * once dragged, mLeftX stays at least one left-bar width below mRightX.
     */
    private int mLeftX, mRightX;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_edit;
    }

    @Override
    protected void initView() {
        findViewById(R.id.backbutton).setOnClickListener(this);
        findViewById(R.id.nextstep).setOnClickListener(this);
        mPlayView = (TextureView) findViewById(R.id.video_play);
        mPlayButton = (ImageView) findViewById(R.id.play_button);
        mPlayButton.setOnClickListener(this);
        mFrameScroll = (HorizontalScrollView) findViewById(R.id.frame_hs);
        mFrameLayout = (LinearLayout) findViewById(R.id.frame_ll);
        mLeftBar = findViewById(R.id.left_drag_bar);
        mRightBar = findViewById(R.id.right_drag_bar);
        mLeftBar.setOnTouchListener(this);
        mRightBar.setOnTouchListener(this);
        mShadeLeft = findViewById(R.id.sharder_left);
        mShadeRight = findViewById(R.id.sharder_right);
        mCropTime = (TextView) findViewById(R.id.crop_time);

        // The preview is a square one screen width per side, like the recorded takes.
        int screenWidth = WindowUtils.getScreenWidth();
        ViewGroup.LayoutParams params = mPlayView.getLayoutParams();
        params.width = screenWidth;
        params.height = screenWidth;
        mPlayView.setLayoutParams(params);
    }

    @Override
    protected void initData() {
        mPath = getIntent().getStringExtra("video_path");
        // Falls back to VideoRecordActivity.TEN_SECONDS when the caller sets no limit.
        mMaxTime = getIntent().getIntExtra("maxTime", VideoRecordActivity.TEN_SECONDS);
        mRetriever = new MediaMetadataRetriever();
        // Any failure here, including a missing duration, which makes parseLong throw, is logged
        // and leaves mDuration at 0.
        try {
            mRetriever.setDataSource(mPath);
            mDuration = Long.parseLong(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            LogUtils.e(TAG, "can't read " + mPath + ": " + e);
        }
        if (mDuration <= 0) {
            ToastUtil.Short("无法读取该视频");
            finish();
            return;
        }
        // The player can only be attached once the TextureView has a surface, so it is created in
        // this callback. A failure leaves mPlayer null, and playback is then skipped.
        mPlayView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                try {
                    mPlayer = new MediaPlayer();
                    mPlayer.setDataSource(mPath);
                    mPlayer.setSurface(new Surface(surface));
                    mPlayer.prepareAsync();
                } catch (Exception e) {
                    LogUtils.e(TAG, "can't play " + mPath + ": " + e);
                    mPlayer = null;
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the surface texture itself after the
                // player has been released.
                releasePlayer();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        // The strip is measured once it has been laid out.
        mFrameScroll.post(new Runnable() {
            @Override
            public void run() {
                initFrames();
            }
        });
    }

    /**
     * The strip's visible width stands for maxTime (or the whole video, if shorter); the span
     * starts as that whole width.
     */
    private void initFrames() {
        // Falls back to the screen width if the strip has not been measured yet.
        mStripWidth = mFrameScroll.getWidth() > 0 ? mFrameScroll.getWidth() : WindowUtils.getScreenWidth();
        // With a 1080 px strip, a 30000 ms video and a maxTime of 10000 ms, this gives 0.108 px
        // per ms, so the visible strip covers 10 s. A 6000 ms video gives 0.18 px per ms, and the
        // whole video fits.
        mPxPerMs = mStripWidth * 1.0f / Math.min(mDuration, mMaxTime);
        mLeftX = 0;
        mRightX = mStripWidth;
        updateSpan();

        final int frameLength = getResources().getDimensionPixelSize(R.dimen.video_frame_length);
        // With 108 px frames in that example, the whole 30000 ms spans 3240 px, so 30 thumbnails
        // are loaded, 1000 ms apart.
        final int count = (int) Math.ceil(mDuration * mPxPerMs / frameLength);
        final float msPerFrame = frameLength / mPxPerMs;
        // Frames are decoded off the main thread, and each view is added on the main thread
        // through mHandler. The loop stops early once the activity is finishing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < count && !isFinishing(); i++) {
                    final Bitmap frame = getFrame((long) (i * msPerFrame), frameLength);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ImageView iv = new ImageView(VideoEditActivity.this);
                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            iv.setImageBitmap(frame);
                            mFrameLayout.addView(iv, new LinearLayout.LayoutParams(frameLength, frameLength));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * A square frame of the given side, cropped from the middle, at timeMs.
     */
    private Bitmap getFrame(long timeMs, int size) {
        Bitmap bitmap;
        // Holding the lock keeps onDestroy from releasing the retriever during a read. After
        // onDestroy the retriever is null, and this returns null.
        synchronized (this) {
            // getFrameAtTime takes microseconds, hence the factor of 1000; a null frame is passed
            // on as null.
            bitmap = mRetriever == null ? null : mRetriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
        }
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, size, size);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only moves are handled, and the guard ignores drags that happen before the strip is
        // measured.
        if (event.getAction() == MotionEvent.ACTION_MOVE && mStripWidth > 0) {
            int[] location = new int[2];
            mFrameScroll.getLocationOnScreen(location);
            // Converts the finger's screen x into strip coordinates.
            int x = (int) event.getRawX() - location[0];
            int minSpan = mLeftBar.getWidth();
            if (v == mLeftBar) {
                // The left bar stays between 0 and one bar width before the right bar, and the
                // right bar stays between one left-bar width after the left bar and the end of the
                // strip. With 40 px bars and mRightX at 500, dragging the left bar to 480 stops it
                // at 460.
                mLeftX = Math.max(0, Math.min(x, mRightX - minSpan));
            } else {
                mRightX = Math.min(mStripWidth, Math.max(x, mLeftX + minSpan));
            }
            updateSpan();
        }
        // Consumes every event so the bar keeps receiving the whole gesture.
        return true;
    }

    private void updateSpan() {
        // The right bar is shifted back by its own width so its right edge sits at mRightX, and
        // the two shades cover the strip outside the span.
        mLeftBar.setTranslationX(mLeftX);
        mRightBar.setTranslationX(mRightX - mRightBar.getWidth());
        ViewGroup.LayoutParams left = mShadeLeft.getLayoutParams();
        left.width = mLeftX;
        mShadeLeft.setLayoutParams(left);
        ViewGroup.LayoutParams right = mShadeRight.getLayoutParams();
        right.width = mStripWidth - mRightX;
        mShadeRight.setLayoutParams(right);
        mShadeRight.setTranslationX(mRightX);
        // Shown in seconds with one decimal; for example, a 6480 ms span shows 6.5s.
        mCropTime.setText(String.format("%.1fs", (getEndTime() - getStartTime()) / 1000f));
    }

    private long getStartTime() {
        // Adds the scroll offset so the bar maps to video time. With 0.108 px per ms, a scrollX of
        // 540 and an mLeftX of 108 give 648 / 0.108 = 6000 ms.
        return (long) ((mFrameScroll.getScrollX() + mLeftX) / mPxPerMs);
    }

    private long getEndTime() {
        // Clamped to the duration, because the last thumbnail can reach past the end of the video,
        // so the right edge may map beyond it.
        return Math.min(mDuration, (long) ((mFrameScroll.getScrollX() + mRightX) / mPxPerMs));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backbutton:
                finish();
                break;
            case R.id.play_button:
                playSpan();
                break;
            case R.id.nextstep:
                // Ignored until initFrames has set up the strip, since the span times need
                // mPxPerMs.
                if (mStripWidth > 0) {
                    cropAndPublish(getStartTime(), getEndTime());
                }
                break;
        }
    }

    /**
     * Plays the chosen span once, from its start, and pauses at its end.
     */
    private void playSpan() {
        // Nothing plays without a player or before the strip is measured.
        if (mPlayer == null || mStripWidth == 0) {
            return;
        }
        // The end is fixed when playback starts, so dragging a bar during playback does not move
        // it.
        final long end = getEndTime();
        mPlayer.seekTo((int) getStartTime());
        mPlayer.start();
        mPlayButton.setVisibility(View.INVISIBLE);
        // Checks every 50 ms. Playback is paused at the first check at or past the end; if the
        // player has already stopped or been released, nothing is paused. The play button comes
        // back in every case.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null && mPlayer.isPlaying() && mPlayer.getCurrentPosition() < end) {
                    mHandler.postDelayed(this, 50);
                    return;
                }
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                mPlayButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Re-encodes [start, end) off the main thread, one square frame per FRAME_INTERVAL.
     */
    private void cropAndPublish(final long start, final long end) {
        // Stops the preview so it does not keep playing under the progress dialog.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        showSavingDialog("视频处理中...", false);
        File dir = new File(LocalPath.CAMERA);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Output file named by the current time in ms, inside LocalPath.CAMERA.
        final String output = LocalPath.CAMERA + File.separator + System.currentTimeMillis() + ".mp4";
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaRecorder recorder = MediaRecorder.create();
                recorder.setOutputFile(output);
                recorder.setDimension(VIDEO_SIZE, VIDEO_SIZE);
                recorder.prepare();
                recorder.start();
                // One frame every FRAME_INTERVAL ms, with timestamps relative to start: a 6000 ms
                // span gives times 0, 66 and so on up to 5940, 91 frames in all. Frames the
                // retriever can't return are skipped.
                for (long time = start; time < end; time += FRAME_INTERVAL) {
                    Bitmap frame = getFrame(time, VIDEO_SIZE);
                    if (frame != null) {
                        recorder.encodeVideo(toNV21(frame), time - start, FRAME_INTERVAL, VIDEO_SIZE, VIDEO_SIZE, 0, false);
                    }
                }
                // The recorder is stopped before the result is checked on the main thread.
                recorder.stop();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideSavingDialog();
                        // The existence of the output file is the only success check; on failure
                        // the screen stays open for another try.
                        if (!new File(output).exists()) {
                            ToastUtil.Short("视频处理失败");
                            return;
                        }
                        Intent intent = new Intent(VideoEditActivity.this, PublishActivity.class);
                        intent.putExtra("video_path", output);
                        intent.putExtra("video_width", VIDEO_SIZE);
                        intent.putExtra("video_height", VIDEO_SIZE);
                        // Tells PublishActivity that the take came from a local file and is a
                        // VIDEO_SIZE square.
                        intent.putExtra("video_from", "local");
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * ARGB to NV21 (full Y plane, then interleaved V and U at half resolution), as the camera
     * hands its preview frames to the recorder.
     */
    private static byte[] toNV21(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        // Chroma bytes start right after the luma plane of width by height bytes.
        int uv = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Integer BT.601 luma in the range 16 to 235. White (255, 255, 255) gives (220 *
                // 255 + 128) >> 8 = 219, plus 16, which is 235.
                yuv[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is sampled from the top-left pixel of each 2 by 2 block, V before U as
                // NV21 orders them. The bound check keeps both writes inside the buffer when a
                // side is odd; for a 3 by 3 bitmap, four samples would otherwise need 8 bytes
                // where only 4 are left.
                if ((j & 1) == 0 && (i & 1) == 0 && uv < yuv.length - 1) {
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    /**
     * Nulls the field, so calling it again does nothing and the play checks see no player.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the preview when the screen is left and shows the play button so playback can be
        // restarted.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            mPlayButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released first, then the retriever under the lock that getFrame takes, so
        // a running thumbnail or encoding thread either finishes its current read or sees null.
        releasePlayer();
        synchronized (this) {
            try {
                mRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mRetriever = null;
        }
        super.onDestroy();
    }
}
