/*
 * Links a TextureView to the camera pipeline. Its surface events store the SurfaceTexture the
 * camera previews into, and setImageSize scales the view to the image's aspect ratio. Each preview
 * frame goes to an attached MediaRecorder sink with a timestamp in milliseconds, measured from the
 * first frame after setSink using surface-texture timestamps. setSink and onPreviewFrame share the
 * sink and timing fields under mRecorderLock. Every frame buffer is handed back to the camera
 * whether or not it was encoded.
 */
package qsbk.app.ye.videotools.camera;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import qsbk.app.ye.videotools.recorder.MediaRecorder;

/**
 * 控制渲染和编码逻辑
 */
public class CameraRender implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    public interface SurfaceListener {
        void onSurfaceTextureAvailable();

        void onSurfaceTextureDestroyed();
    }

    private SurfaceTexture mSurfaceTexture = null;
    private TextureView mTextureView = null;

    private MediaRecorder mRecorder = null;
    /**
     * Guards mRecorder and the three timestamp fields, which setSink resets while onPreviewFrame
     * may be reading them.
     */
    private Object mRecorderLock = new Object();

    private int mImageWidth = 0;
    private int mImageHeight = 0;
    private int mSurfaceTextureWidth = 0;
    private int mSurfaceTextureHeight = 0;

    /**
     * Milliseconds per frame at the maximum fps; also used to extrapolate pts when the texture
     * timestamp does not change.
     */
    private int mAvgDuration = 0;
    private long mCurrentPTS = 0;
    private long mStartTimestamp = 0;
    private long mLastTimestamp = 0;

    private int mDegress = 0;
    private boolean mFlipHorizontal = false;
    private boolean mFlipVertical = false;

    private SurfaceListener mSurfaceListener = null;

    public CameraRender(SurfaceListener listener) {
        mSurfaceListener = listener;
    }

    public void setTextureView(TextureView cameraview) {
        mTextureView = cameraview;
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    /**
     * Zeroing the timestamps makes the next frame start the new recording at pts 0; with a null
     * recorder nothing is encoded, but buffers are still recycled.
     */
    public void setSink(MediaRecorder recorder) {
        synchronized (mRecorderLock) {
            mRecorder = recorder;
            mCurrentPTS = 0;
            mStartTimestamp = 0;
            mLastTimestamp = 0;
        }
    }

    /**
     * Stores the image size and scales the texture view so the preview fills the surface.
     * The view is only scaled once the surface texture is available.
     */
    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
        if (mTextureView != null && mSurfaceTextureWidth > 0) {
            float ratioSurface;
            // Uses the long-side to short-side ratio, so the view's orientation does not matter.
            // Example: a 1080x1920 surface gives 1.778, and a 640x480 image rotated 90 degrees
            // gives 1.333, which is smaller, so scaledChildWidth = (int)(1920 / 1.333) = 1440 and
            // scaleX = 1440 / 1080 = 1.333.
            if (mSurfaceTextureWidth > mSurfaceTextureHeight)
                ratioSurface = (mSurfaceTextureWidth * 1.0f / mSurfaceTextureHeight);
            else
                ratioSurface = (mSurfaceTextureHeight * 1.0f / mSurfaceTextureWidth);
            float ratioPreview = (mImageWidth * 1.0f / mImageHeight);
            boolean isRotatedImage = mDegress % 180 != 0;

            float scaleX = 1f;
            float scaleY = 1f;

            // When the two ratios are equal no branch matches, and the view keeps a scale of 1.
            if (isRotatedImage && ratioPreview > ratioSurface) {
                int scaledChildHeight = (int) ((mImageWidth * 1.0f / mImageHeight) * mSurfaceTextureWidth);
                scaleX = 1f;
                scaleY = scaledChildHeight * 1.0f / mSurfaceTextureHeight;
            } else if (isRotatedImage && ratioPreview < ratioSurface) {
                int scaledChildWidth = (int) ((mSurfaceTextureHeight) / (mImageWidth * 1.0f / mImageHeight));
                scaleX = scaledChildWidth * 1.0f / mSurfaceTextureWidth;
                scaleY = 1f;
            } else if (!isRotatedImage && ratioPreview < ratioSurface) {
                int scaledChildHeight = (int) (mSurfaceTextureWidth / (mImageWidth * 1.0f / mImageHeight));
                scaleY = scaledChildHeight * 1.0f / mSurfaceTextureHeight;
                scaleX = 1f;
            } else if (!isRotatedImage && ratioPreview > ratioSurface) {
                int scaledChildWidth = (int) ((mImageWidth * 1.0f / mImageHeight) * mSurfaceTextureHeight);
                scaleX = scaledChildWidth * 1.0f / mSurfaceTextureWidth;
                scaleY = 1f;
            }

            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY);
            mTextureView.setTransform(matrix);
        }
    }

    public void setRotation(int degrees, boolean flipHorizontal, boolean flipVertical) {
        mDegress = degrees;
        mFlipHorizontal = flipHorizontal;
        mFlipVertical = flipVertical;
    }

    public void setFpsRange(int minfps, int maxfps) {
        // Camera fps values come in thousandths, so a max of 15000 gives 1000000 / 15000 = 66 ms;
        // a zero max leaves the previous duration.
        if (maxfps != 0)
            mAvgDuration = 1000000 / maxfps;
    }

    // SurfaceTextureListener implementations.
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // getSurfaceTexture returns non-null only after this runs, and setImageSize skips scaling
        // until the width recorded here is positive.
        mSurfaceTexture = surface;
        mSurfaceTextureWidth = width;
        mSurfaceTextureHeight = height;
        if (mSurfaceListener != null) mSurfaceListener.onSurfaceTextureAvailable();
    }

    /**
     * Called when the texture is about to be destroyed
     *
     * @return Return true to state that you will release the ST yourself. Return
     * false to let the TextureView release the ST.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mSurfaceListener != null) mSurfaceListener.onSurfaceTextureDestroyed();
        mSurfaceTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    // PreviewCallback impl
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (mRecorderLock) {
            if (mRecorder != null) {
                // Surface-texture timestamps are in nanoseconds, hence the division by 1000000
                // below to get milliseconds.
                long currentTimeStamp = mSurfaceTexture.getTimestamp();
                long pts;

                int duration = mAvgDuration;
                pts = mCurrentPTS;

                // The first frame records the start and is sent with mCurrentPTS, which is 0 after
                // setSink. A new timestamp gives elapsed milliseconds; a repeated one reuses
                // mCurrentPTS, already advanced by one duration. Example at 66 ms: pts 0, then a
                // repeated timestamp gives 66, then a timestamp 100 ms after the start gives 100.
                if (mStartTimestamp == 0) {
                    mStartTimestamp = currentTimeStamp;
                    mLastTimestamp = currentTimeStamp;
                } else if (mLastTimestamp != currentTimeStamp) {
                    pts = (currentTimeStamp - mStartTimestamp) / 1000000;
                    mCurrentPTS = pts;
                    mLastTimestamp = currentTimeStamp;
                }

                // Advances the fallback pts ahead of the next frame.
                mCurrentPTS += duration;
                mRecorder.encodeVideo(data, pts, duration, mImageWidth, mImageHeight, mDegress, mFlipVertical);
            }
        }

        // Without this return, the ten buffers queued in CameraLoader.setUpCamera would run out
        // and preview frames would stop arriving.
        camera.addCallbackBuffer(data);
    }
}
