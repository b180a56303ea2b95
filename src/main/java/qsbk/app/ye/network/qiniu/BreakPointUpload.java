/*
 * Builds an upload manager that saves upload progress in files under the video directory's
 * "breakpoint" folder, so an interrupted upload can resume. If the recorder cannot be created, the
 * IOException is printed and the method returns null.
 */
package qsbk.app.ye.network.qiniu;

import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.File;
import java.io.IOException;

import qsbk.app.ye.localization.LocalPath;

public class BreakPointUpload extends Upload {

    @Override
    protected UploadManager creatUploadManager() {
        UploadManager uploadManager = null;
        FileRecorder recorder;
        try {
            recorder = new FileRecorder(LocalPath.VIDEO + "/breakpoint");
            uploadManager = new UploadManager(recorder, new KeyGenerator() {

                // A record is keyed by the upload key with the file name appended, so key "a/" and
                // file "v.mp4" give "a/v.mp4".
                public String gen(String key, File file) {
                    return key + file.getName();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

        return uploadManager;
    }

}
