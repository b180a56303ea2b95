/*
 * Callbacks through which an upload reports progress per key and its final outcome.
 */
package qsbk.app.ye.network.qiniu;

import org.json.JSONObject;

public interface IUploadListener {

    void uploadProgress(String key, double percent);

    void uploadStat(String key, boolean success, String err, JSONObject response);
    
}
