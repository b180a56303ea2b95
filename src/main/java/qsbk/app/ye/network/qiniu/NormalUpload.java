/*
 * Supplies an upload manager built with default settings and no progress recorder.
 */
package qsbk.app.ye.network.qiniu;

import com.qiniu.android.storage.UploadManager;

public class NormalUpload extends Upload {

    @Override
    protected UploadManager creatUploadManager() {
        return new UploadManager();
    }

}
