/*
 * Bound service that runs file uploads off the calling thread. A client binds, gets the service
 * from the returned binder, and calls startUpload. Each call queues a task on one executor shared
 * by all instances. The task builds a resumable uploader, registers the service as its listener
 * and starts the upload.
 */
package qsbk.app.ye.network.qiniu;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UploadService extends Service implements IUploadListener {
    private UploadBind mBind;
    /**
     * The pool keeps 3 threads and grows to at most 5 when the queue holds 3 tasks. Once 5 tasks
     * are running and 3 are waiting, a new upload evicts the oldest waiting one, which is silently
     * dropped.
     */
    private static ThreadPoolExecutor sPoolExecutor = new ThreadPoolExecutor(3, 5, 500, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(3),
            new ThreadPoolExecutor.DiscardOldestPolicy());

    @Override
    public void onCreate() {
        super.onCreate();
        mBind = new UploadBind();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBind;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);

    }

    public void startUpload(final String filePath, final Map<String, String> params) {
        // The file path and params are captured by the task and read only when a pool thread runs
        // it.
        sPoolExecutor.execute(new Runnable() {

            @Override
            public void run() {
                BreakPointUpload breakPointUpload = new BreakPointUpload();
                breakPointUpload.creatUploadManager();
                breakPointUpload.addUploadListener(UploadService.this);
                breakPointUpload.uploadFile(filePath, filePath, "", params);
            }
        });
    }

    @Override
    public void uploadProgress(String key, double percent) {

    }

    @Override
    public void uploadStat(String key, boolean success, String err, JSONObject response) {

    }

    /**
     * Returned from onBind so clients in the same process can call startUpload directly on the
     * service instance.
     */
    class UploadBind extends Binder {

        public UploadService getService() {
            return UploadService.this;
        }
    }

}
