/*
 * Base for uploading a file with the Qiniu SDK: a subclass supplies the UploadManager, uploadFile
 * turns business params into custom variables and starts the put, and progress and result go to
 * the single registered listener. The listener field is read inside each callback, so one
 * registered after the upload started still gets the events.
 */
package qsbk.app.ye.network.qiniu;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.ye.util.LogUtils;

/**
 * 七牛上传基础类，子类决定UploadManager的创建方式（普通上传或断点续传）。
 * 业务参数作为七牛自定义变量（x:前缀）随文件一起提交，服务端回调的结果原样交给监听者。
 */
public abstract class Upload {

    private static final String TAG = Upload.class.getSimpleName();

    private IUploadListener mUploadListener;

    /**
     * May return null; uploadFile then reports failure to the listener instead of uploading.
     */
    protected abstract UploadManager creatUploadManager();

    public void addUploadListener(IUploadListener listener) {
        // Replaces any earlier listener; only one is kept.
        mUploadListener = listener;
    }

    /**
     * 上传成功时回调的第一个参数为服务端返回的url（如头像地址），没有时为key
     */
    public void uploadFile(String filePath, String key, String token, Map<String, String> params) {
        UploadManager uploadManager = creatUploadManager();
        if (uploadManager == null) {
            if (mUploadListener != null) {
                mUploadListener.uploadStat(key, false, "上传初始化失败", null);
            }
            return;
        }

        Map<String, String> vars = new HashMap<String, String>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Entries with null values are skipped.
                if (entry.getValue() != null) {
                    // Keys get the x: prefix once: uid becomes x:uid, and x:uid stays as it is.
                    String name = entry.getKey().startsWith("x:") ? entry.getKey() : "x:" + entry.getKey();
                    vars.put(name, entry.getValue());
                }
            }
        }

        UploadOptions options = new UploadOptions(vars, null, false, new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                if (mUploadListener != null) {
                    mUploadListener.uploadProgress(key, percent);
                }
            }
        }, null);

        // All results go through the listener, so without one the outcome is only logged.
        uploadManager.put(filePath, key, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                LogUtils.d(TAG, "upload " + key + " : " + info);
                if (mUploadListener != null) {
                    if (info != null && info.isOK()) {
                        // On success the listener gets the url field of the server response, or
                        // the key when that field or the whole response is missing.
                        String url = response != null ? response.optString("url", key) : key;
                        mUploadListener.uploadStat(url, true, null, response);
                    } else {
                        // On failure the SDK's error text is passed on, or the generic message
                        // when there is none; the key stays the first argument.
                        String err = info != null && info.error != null ? info.error : "上传失败";
                        mUploadListener.uploadStat(key, false, err, response);
                    }
                }
            }
        }, options);
    }

}
