// Stand-in for the Qiniu SDK's UpCompletionHandler: the end of an upload, with the server's JSON answer
// (null unless the upload succeeded).
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
