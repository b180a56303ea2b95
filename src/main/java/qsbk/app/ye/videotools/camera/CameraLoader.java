/*
 * Opens one camera by index, configures its preview, and feeds frames and a preview texture to a
 * CameraRender, while handling tap-to-focus and flash. setUpCamera must follow construction. It
 * probes capabilities once through setParameters(true), then queues ten callback buffers, computes
 * the tap-to-driver matrix, and passes the fps range, rotation and image size to the renderer
 * before starting the preview. A small state machine (idle, focusing, success, fail) ties focus,
 * the autofocus callback and MainHandler together: a delayed RESET_TOUCH_FOCUS message returns the
 * camera to idle and clears the focus and metering areas. releaseCamera and switchCamera tear this
 * down and rebuild it.
 */
package qsbk.app.ye.videotools.camera;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 相机辅助类
 * Camera helper handle the details of interaction with camera API
 */
public class CameraLoader {
    private static final String TAG = CameraLoader.class.getSimpleName();
    /**
     * Requested preview size and frame rate; setParameters(true) picks the nearest supported
     * values starting from these constants, not from the current fields.
     */
    private static final int PREVIEW_WIDTH_VALUE = 480;
    private static final int PREVIEW_HEIGHT_VALUE = 480;
    private static final int FRAME_RATE_VALUE = 15;
    /**
     * One callback instance is reused for every autoFocus call; it advances mState only while a
     * focus is in progress.
     */
    private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
    /**
     * mState is STATE_IDLE until autoFocus sets STATE_FOCUSING; the callback moves it to SUCCESS
     * or FAIL, and cancelAutoFocus, releaseCamera, setFlashState and setUpCamera put it back to
     * IDLE.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_FOCUSING = 1;
    private static final int STATE_SUCCESS = 2;
    private static final int STATE_FAIL = 3;

    /**
     * Message code handled by MainHandler; the 3000 ms delay is how long a tap focus holds before
     * it is cancelled.
     */
    private static final int RESET_TOUCH_FOCUS = 0;
    private static final int RESET_TOUCH_FOCUS_DELAY = 3000;

    /**
     * Index passed to the helper's openCamera; switchCamera cycles it modulo the camera count.
     */
    private int mCurrentCameraId = 0;
    private Camera mCameraInstance = null;
    private CameraHelper mCameraHelper = null;
    /**
     * Single-entry area lists whose rect is rewritten in place on each tap; they are null after a
     * reset, so the next tap allocates them again.
     */
    private List<Camera.Area> mFocusArea;
    private List<Camera.Area> mMeteringArea;
    private CameraRender mRenderer = null;

    private int mPreviewWidth = PREVIEW_WIDTH_VALUE;
    private int mPreviewHeight = PREVIEW_HEIGHT_VALUE;
    private int mFrameRate = FRAME_RATE_VALUE;
    /**
     * Chosen range in the camera's thousandths-of-fps units, e.g. {15000, 15000}; only the probing
     * setParameters call sets it, so setUpCamera reads it after that call.
     */
    private int[] mFpsRange = null;
    private boolean mFlashOn = false;

    /**
     * Inverse of the camera-to-view transform; it maps tap coordinates in view pixels to the
     * driver's -1000..1000 space.
     */
    private Matrix mMatrix = new Matrix();
    private int mState = STATE_IDLE;

    private boolean mAutoFocusSupported = false;
    private boolean mFocusAreaSupported = false;
    private boolean mMeteringAreaSupported = false;
    /**
     * Runs on the looper given to the constructor, so the delayed focus reset and its
     * cancelAutoFocus execute on that thread.
     */
    private Handler mHandler;

    public CameraLoader(int cameraid, CameraHelper cameraHelper, CameraRender render,
                        Looper looper) {
        mCurrentCameraId = cameraid;
        mCameraHelper = cameraHelper;
        mRenderer = render;
        mHandler = new MainHandler(looper);
    }

    /**
     * setUpCamera replaces these values with the chosen supported size when it probes, so they
     * only matter for calls made before that.
     */
    public void setPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    /**
     * Releases first because the current device is closed before another is opened; with two
     * cameras the index goes 0, 1, 0.
     */
    public void switchCamera() {
        releaseCamera();
        mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
        setUpCamera();
    }

    public void releaseCamera() {
        // Pending reset messages are removed before release, because the handler would otherwise
        // call cancelAutoFocus on a null camera.
        mState = STATE_IDLE;
        resetTouchFocus();
        mHandler.removeMessages(RESET_TOUCH_FOCUS);

        if (mCameraInstance != null) {
            // Drops the queued buffers and detaches the renderer so no frame callback arrives
            // after release.
            mCameraInstance.addCallbackBuffer(null);
            mCameraInstance.setPreviewCallbackWithBuffer(null);
            mCameraInstance.release();
            mCameraInstance = null;
        }
    }

    public boolean isCameraEnable() {
        return mCameraInstance != null;
    }

    public void setUpCamera() {
        // Null when opening fails (see getCameraInstance); nothing is then configured and
        // isCameraEnable stays false.
        mCameraInstance = getCameraInstance(mCurrentCameraId);
        if (mCameraInstance != null) {
            setParameters(true);
            Camera.Parameters newParams = mCameraInstance.getParameters();

            // Preview callback buffers sized for NV21 frames with 16-aligned dimensions.
            Camera.Size sizeCamera = newParams.getPreviewSize();
            // Rounds each side up to a multiple of 16, and NV21 takes 1.5 bytes per pixel: 480x480
            // gives 480*3*480/2 = 345600 bytes, while 500x500 is aligned to 512x512 and gives
            // 393216. Ten buffers circulate, each returned by the renderer after use.
            int alignedWidth = (sizeCamera.width + 15) / 16 * 16;
            int alignedHeight = (sizeCamera.height + 15) / 16 * 16;
            int bufferSize = alignedWidth * 3 * alignedHeight / 2;
            for (int i = 0; i < 10; ++i)
                mCameraInstance.addCallbackBuffer(new byte[bufferSize]);

            int orientation = mCameraHelper.setCameraDisplayOrientation(mCurrentCameraId,
                    mCameraInstance);
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
            // Uses the orientation before negation, since prepareMatrix builds the mirror into the
            // matrix itself.
            setMatrix(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT, orientation);

            boolean flipVertical = false;

            // 因为镜像了，所以旋转角度取负
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Example: a front camera at 90 degrees is reported to the renderer as 270, with
                // the vertical flip set.
                orientation = ((360 - orientation) % 360);
                flipVertical = true;
            }

            // mFpsRange was filled by setParameters(true) above. setRotation runs before
            // setImageSize because setImageSize reads the stored rotation to decide how to scale
            // the view.
            mRenderer.setFpsRange(mFpsRange[0], mFpsRange[1]);
            mRenderer.setRotation(orientation, false, flipVertical);
            mRenderer.setImageSize(sizeCamera.width, sizeCamera.height);

            try {
                // The renderer's texture is set only once its TextureView surface is available; an
                // IOException is printed and preview still starts.
                mCameraInstance.setPreviewTexture(mRenderer.getSurfaceTexture());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The renderer receives each frame and hands its buffer back with addCallbackBuffer.
            mCameraInstance.setPreviewCallbackWithBuffer(mRenderer);
            mCameraInstance.startPreview();
            mState = STATE_IDLE;
        }
    }

    public int getCameraFacing() {
        // Returns the index cycled by switchCamera, not the facing constant from CameraInfo.
        return mCurrentCameraId;
    }

    /**
     * Takes a tap point in the same pixel space as mPreviewWidth x mPreviewHeight. A previous
     * focus that is active or awaiting reset is cancelled first, which also clears both area
     * lists; new areas are then built around the tap and written to the camera. Without focus-area
     * support, only metering changes and the reset is scheduled directly.
     */
    public void focus(final int x, final int y) {
        if (mCameraInstance != null && (mFocusAreaSupported || mMeteringAreaSupported)) {
            if (mFocusArea != null) {
                if (mState == STATE_FOCUSING || mState == STATE_SUCCESS
                        || mState == STATE_FAIL) {
                    cancelAutoFocus();
                }
            }

            if (mFocusAreaSupported) {
                initializeFocusAreas(x, y, mPreviewWidth, mPreviewHeight);
            }

            if (mMeteringAreaSupported) {
                initializeMeteringAreas(x, y, mPreviewWidth, mPreviewHeight);
            }

            // Writes the new areas without re-probing, keeping the earlier size, frame rate and
            // flash choices.
            setParameters(false);

            if (mFocusAreaSupported) {
                autoFocus();
            } else {
                // Removing first keeps a single pending reset, so repeated taps restart the 3000
                // ms window.
                mHandler.removeMessages(RESET_TOUCH_FOCUS);
                // reset after a delay since auto focus area is not supported
                mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS,
                        RESET_TOUCH_FOCUS_DELAY);
            }
        }
    }

    /**
     * Any running focus is cancelled and its reset dropped; the stored focus areas are kept and
     * written again with the new flash mode.
     */
    public void setFlashState(boolean on) {
        if (mCameraInstance != null) {
            mCameraInstance.cancelAutoFocus();
            mState = STATE_IDLE;
            mHandler.removeMessages(RESET_TOUCH_FOCUS);

            mFlashOn = on;
            setParameters(false);
        }
    }

    public boolean getFlashState() {
        return mFlashOn;
    }

    /**
     * The callback posts a new delayed reset once focus completes, so any earlier one is removed
     * here.
     */
    private void autoFocus() {
        mCameraInstance.autoFocus(mAutoFocusCallback);
        mState = STATE_FOCUSING;
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
    }

    /**
     * Clears the areas before cancelling, so the next tap starts from fresh lists.
     */
    private void cancelAutoFocus() {
        resetTouchFocus();
        mCameraInstance.cancelAutoFocus();
        mState = STATE_IDLE;
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
    }

    /**
     * Also called by releaseCamera; a setParameters call after this passes null area lists to the
     * camera.
     */
    public void resetTouchFocus() {
        mFocusArea = null;
        mMeteringArea = null;
    }

    /**
     * Initialize focus area only when it doesn't exist.
     */
    private void initializeFocusAreas(int x, int y, int previewWidth,
                                      int previewHeight) {
        if (mFocusArea == null) {
            mFocusArea = new ArrayList<Camera.Area>();
            mFocusArea.add(new Camera.Area(new Rect(), 1));
        }

        // Convert from View's width and height to +/- 1000
        final int focusAreaSize = (int) (Math.min(previewWidth, previewHeight) * 0.4f);
        // rect is the list's own Rect, so the mapped result updates mFocusArea in place.
        calculateTapArea(focusAreaSize, x, y, previewWidth, previewHeight,
                mFocusArea.get(0).rect);
    }

    /**
     * Initialize metering area only when it doesn't exist.
     */
    private void initializeMeteringAreas(int x, int y, int previewWidth,
                                         int previewHeight) {
        if (mMeteringArea == null) {
            mMeteringArea = new ArrayList<Camera.Area>();
            mMeteringArea.add(new Camera.Area(new Rect(), 1));
        }

        // Convert from View's width and height to +/- 1000
        final int meteringAreaSize = (int) (Math.min(previewWidth, previewHeight) * 0.6f);
        calculateTapArea(meteringAreaSize, x, y, previewWidth, previewHeight,
                mMeteringArea.get(0).rect);
    }

    private void calculateTapArea(int size, int x, int y, int previewWidth,
                                  int previewHeight, Rect rect) {
        // Keeps the square inside the view: with size 192 on 480x480, a tap at (10, 10) gives left
        // = clamp(-86, 0, 288) = 0, so the square spans 0..192 on each axis before mapping.
        int left = clamp(x - size / 2, 0, previewWidth - size);
        int top = clamp(y - size / 2, 0, previewHeight - size);
        RectF rectf = new RectF(left, top, left + size, top + size);
        // Converts view pixels to driver coordinates; for an unmirrored, unrotated 480x480 setup,
        // (240, 240) maps to (0, 0) and (0, 0) to (-1000, -1000).
        mMatrix.mapRect(rectf);
        rectFToRect(rectf, rect);
    }

    private void setMatrix(boolean mirror, int rotate) {
        // With a zero side there is nothing to map onto, and mMatrix keeps its previous value
        // (identity at first).
        if (mPreviewWidth == 0 || mPreviewHeight == 0) {
            return;
        }

        Matrix matrix = new Matrix();
        prepareMatrix(matrix, mirror, rotate, mPreviewWidth, mPreviewHeight);
        // Compute the inverse matrix for transforming screen coordinates to
        // camera preview coordinates.
        matrix.invert(mMatrix);
    }

    public static void prepareMatrix(Matrix matrix, boolean mirror,
                                     int displayOrientation, int viewWidth, int viewHeight) {
        // Need mirror for front camera.
        matrix.setScale(mirror ? -1 : 1, 1);

        // This is the value for android.hardware.Camera.setDisplayOrientation.
        matrix.postRotate(displayOrientation);
        // Camera driver coordinates range from (-1000, -1000) to (1000, 1000).
        // UI coordinates range from (0, 0) to (width, height).
        RectF previewRect = new RectF(0, 0, viewWidth, viewHeight);
        Matrix cameraToPreview = new Matrix();
        // FILL maps the 2000-unit square onto the whole view, scaling each axis separately.
        cameraToPreview.setRectToRect(new RectF(-1000, -1000, 1000, 1000),
                previewRect, Matrix.ScaleToFit.FILL);
        // setConcat(a, b) computes a*b, so the mirror scale and rotation apply first, then the
        // stretch to view pixels.
        matrix.setConcat(cameraToPreview, matrix);
    }

    public static int clamp(int x, int min, int max) {
        // max is tested first, so when max is below min (a square larger than the view) the result
        // is max, which can be negative.
        if (x > max)
            return max;
        if (x < min)
            return min;
        return x;
    }

    public static void rectFToRect(RectF rectF, Rect rect) {
        // Rounds each edge to the nearest integer, since Camera.Area holds an integer Rect.
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }

    /**
     * Each call reads the current parameters, changes them and writes them all back. With probe
     * true, used only by setUpCamera, it also detects autofocus, focus-area and metering-area
     * support and picks preview size, frame rate and fps range; later calls reapply those stored
     * choices.
     */
    private void setParameters(boolean probe) {
        Camera.Parameters parameters = mCameraInstance.getParameters();

        if (probe) {
            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_AUTO)) {
                mAutoFocusSupported = true;
            } else {
                mAutoFocusSupported = false;
            }

            // Focus areas count as supported only with FOCUS_MODE_AUTO, because focus() applies
            // them through autoFocus.
            if (parameters.getMaxNumFocusAreas() > 0 && mAutoFocusSupported) {
                mFocusAreaSupported = true;
            } else {
                mFocusAreaSupported = false;
            }

            if (parameters.getMaxNumMeteringAreas() > 0) {
                mMeteringAreaSupported = true;
            } else {
                mMeteringAreaSupported = false;
            }

            // Set preview size.
            int[] closestSize = findClosestSize(PREVIEW_WIDTH_VALUE,
                    PREVIEW_HEIGHT_VALUE, parameters);
            mPreviewWidth = closestSize[0];
            mPreviewHeight = closestSize[1];

            // Set frame rate.
            mFrameRate = findClosetFrameRate(FRAME_RATE_VALUE, parameters);
            // The frame rate is chosen first, and the range is then picked to contain it.
            mFpsRange = findClosestFpsRange(mFrameRate, parameters);
        }

        if (mAutoFocusSupported) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
        parameters.setPreviewFrameRate(mFrameRate);
        if (mFpsRange != null) {
            parameters.setPreviewFpsRange(mFpsRange[0], mFpsRange[1]);
        }

        // Torch is preferred so the light stays on during preview; auto is the fallback, and with
        // neither the flash mode is left as it was.
        if (mFlashOn) {
            if (parameters.getSupportedFlashModes() != null) {
                if (parameters.getSupportedFlashModes().contains(
                        Camera.Parameters.FLASH_MODE_TORCH)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else if (parameters.getSupportedFlashModes().contains(
                        Camera.Parameters.FLASH_MODE_AUTO)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                }
            }
        } else {
            if (parameters.getSupportedFlashModes() != null
                    && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
        }

        if (mFocusAreaSupported) {
            parameters.setFocusAreas(mFocusArea);
        }

        if (mMeteringAreaSupported) {
            parameters.setMeteringAreas(mMeteringArea);
        }

        // NV21 matches the 1.5-bytes-per-pixel buffers allocated in setUpCamera.
        parameters.setPreviewFormat(ImageFormat.NV21);
        mCameraInstance.setParameters(parameters);
    }

    /**
     * Any exception from opening is printed and yields null, which callers treat as no camera.
     */
    private Camera getCameraInstance(int id) {
        Camera c = null;
        try {
            c = mCameraHelper.openCamera(id);
        } catch (Exception e) {
            // Camera is not available (in use or does not exist).
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Keeps a size at least width x height that is no larger in either side than the best so far,
     * starting from 800x800. The result can depend on list order. If nothing fits, the smallest
     * supported size is returned.
     */
    private int[] findClosestSize(int width, int height, Camera.Parameters parameters) {
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        // Pick the smallest supported size not below the requested one, capped at 800x800.
        int closestWidth = 800;
        int closestHeight = 800;
        boolean found = false;
        // Fallback smallest size; a later size replaces it only when both of its sides are
        // smaller.
        int minWidth = previewSizes.get(0).width;
        int minHeight = previewSizes.get(0).height;

        for (Camera.Size size : previewSizes) {
            // Example: with sizes [720x480, 640x640] the result is 720x480, since 640x640 is then
            // taller than the best; in the reverse order 640x640 wins, because 720 is wider.
            if (size.width >= width && size.height >= height
                    && size.width <= closestWidth && size.height <= closestHeight) {
                closestWidth = size.width;
                closestHeight = size.height;
                found = true;
            }

            if (size.width < minWidth && size.height < minHeight) {
                minWidth = size.width;
                minHeight = size.height;
            }

            Log.e(TAG, "size.width:" + size.width + " : " + size.height + "ratio:" + size.width * 1.0f / size.height);
        }

        if (!found) {
            closestWidth = minWidth;
            closestHeight = minHeight;
        }

        Log.i(TAG, "Found closest size: " + closestWidth + " - " + closestHeight);
        int[] closestSize = {closestWidth, closestHeight};
        return closestSize;
    }

    private int[] findClosestFpsRange(int fps, Camera.Parameters params) {
        List<int[]> supportedFpsRanges = params.getSupportedPreviewFpsRange();
        int[] closestRange = supportedFpsRanges.get(0);
        // Supported ranges are in thousandths of fps, so 15 fps becomes 15000.
        int fpsk = fps * 1000;
        int minDiff = 1000000;

        for (int[] range : supportedFpsRanges) {
            int low = range[0];
            int high = range[1];
            if (low <= fpsk && high >= fpsk) {
                // The sum equals high - low, so the narrowest range containing the target wins and
                // ties keep the earlier one. Example: from [7000, 30000] and [15000, 15000] it
                // picks the latter. If no range contains the target, the first range is returned.
                int diff = (fpsk - low) + (high - fpsk);
                if (diff < minDiff) {
                    closestRange = range;
                    minDiff = diff;
                }
            }
        }

        Log.i(TAG, "Found closest range: " + closestRange[0] + " - " + closestRange[1]);
        return closestRange;
    }

    private int findClosetFrameRate(int framerate, Camera.Parameters params) {
        List<Integer> supportedFrameRates = params.getSupportedPreviewFrameRates();

        int closetFrameRate = -1;
        int minFrameRate = supportedFrameRates.get(0);

        for (int rate : supportedFrameRates) {
            // Keeps the highest rate not above the target: [30, 24, 15, 10] gives 15, while [30,
            // 24] has none, so the minimum, 24, is used.
            if (rate > closetFrameRate && rate <= framerate) {
                closetFrameRate = rate;
            }

            if (rate < minFrameRate) {
                minFrameRate = rate;
            }
        }

        if (closetFrameRate == -1) {
            closetFrameRate = minFrameRate;
        }

        Log.i(TAG, "Found closest framerate: " + closetFrameRate);
        return closetFrameRate;
    }

    private final class AutoFocusCallback implements Camera.AutoFocusCallback {

        @Override
        public void onAutoFocus(boolean focused, Camera camera) {
            // Results that arrive after a cancel or release find mState no longer FOCUSING and are
            // ignored.
            if (mState == STATE_FOCUSING) {
                if (focused) {
                    mState = STATE_SUCCESS;
                } else {
                    mState = STATE_FAIL;
                }

                // reset in 3 secs
                mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS,
                        RESET_TOUCH_FOCUS_DELAY);
            } else if (mState == STATE_IDLE) {
                // when the auto focus is not in the transient state
            }
        }
    }

    private class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every reset ends in cancelAutoFocus, which clears both area lists and returns the
            // state to idle.
            switch (msg.what) {
                case RESET_TOUCH_FOCUS:
                    cancelAutoFocus();
                    break;
            }
        }
    }
}
