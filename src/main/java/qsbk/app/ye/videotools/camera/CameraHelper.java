/*
 * Wraps the static android.hardware.Camera calls in an instance tied to an Activity, whose display
 * rotation is needed to orient the preview.
 */
package qsbk.app.ye.videotools.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * 对android.hardware.Camera的简单封装
 */
public class CameraHelper {

    private final Activity mActivity;

    public CameraHelper(Activity activity) {
        mActivity = activity;
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(int id) {
        return Camera.open(id);
    }

    public void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        Camera.getCameraInfo(cameraId, cameraInfo);
    }

    /**
     * 按屏幕方向和摄像头安装方向设置预览方向，返回顺时针旋转的角度
     */
    public int setCameraDisplayOrientation(int cameraId, Camera camera) {
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        // ROTATION_0 and any unknown value keep 0 degrees.
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For the front camera the sum is negated to undo the mirror; for example, sensor 270
            // with display 0 gives 270 and then (360-270)%360 = 90.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // 前置摄像头是镜像
        } else {
            // For the back camera, sensor 90 with display 90 gives (90-90+360)%360 = 0; adding 360
            // keeps the value non-negative.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
        return result;
    }
}
