/*
 * Starts a camera capture or gallery pick from an Activity, then a square crop with the Crop
 * library into a fixed cache file, and returns the result's path. Results come back to the
 * Activity's onActivityResult under request codes 0, 1 and 2. The caller then calls
 * doCropPhotoWithCaptured or doCropPhoto, and after the crop returns, savePickedBitmap.
 */
package qsbk.app.ye.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 拍照/相册取图并裁剪。请求码: 0 拍照, 1 相册, 2 裁剪
 */
public class PictureGetHelper {

    private static final int REQUEST_CAPTURE = 0;
    private static final int REQUEST_CONTENT = 1;
    private static final int REQUEST_CROP = 2;

    private Activity mActivity;
    /** 拍照与裁剪结果放在固定位置，Activity 重建(savedState)后仍能找到，无需另存状态 */
    private File mCaptureFile;
    private File mCropFile;

    public PictureGetHelper(Activity activity, Bundle savedState) {
        mActivity = activity;
        // getExternalCacheDir may return null; the internal cache dir is used then.
        File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        mCaptureFile = new File(dir, "picture_capture.jpg");
        mCropFile = new File(dir, "picture_crop.jpg");
    }

    public void getPicFromCapture() {
        // Removes an earlier capture, so no old file stays at the output Uri.
        mCaptureFile.delete();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is asked to write its image to this file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getCapturedUri());
        mActivity.startActivityForResult(intent, REQUEST_CAPTURE);
    }

    public void getPicFromContent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        mActivity.startActivityForResult(intent, REQUEST_CONTENT);
    }

    public Uri getCapturedUri() {
        return Uri.fromFile(mCaptureFile);
    }

    public void doCropPhotoWithCaptured() {
        doCropPhoto(getCapturedUri());
    }

    public void doCropPhoto(Uri uri) {
        // Deleting first lets savePickedBitmap use mCropFile.length() > 0 to tell whether this
        // crop wrote its output.
        mCropFile.delete();
        // The crop is square and at most 480×480.
        Crop.of(uri, Uri.fromFile(mCropFile)).asSquare().withMaxSize(480, 480).start(mActivity, REQUEST_CROP);
    }

    /**
     * 裁剪结果的本地路径: 裁剪已写入输出文件时直接用它，否则把返回的 "data" 位图存入该文件；都没有时返回 null
     */
    public String savePickedBitmap(Intent data) {
        if (mCropFile.length() > 0) {
            return mCropFile.getAbsolutePath();
        }
        // When no output file was written, the "data" extra bitmap is used if present.
        Bitmap bitmap = data != null && data.getExtras() != null ? (Bitmap) data.getExtras().getParcelable("data") : null;
        if (bitmap == null) {
            return null;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mCropFile);
            // Saved as JPEG at quality 90 into the crop file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            return mCropFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
