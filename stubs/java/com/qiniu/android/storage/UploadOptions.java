// Stand-in for the Qiniu SDK's UploadOptions: the "x:" custom variables and the progress hook (either
// may be null). The app passes no MIME type, CRC check or cancellation signal, so those are not kept.
package com.qiniu.android.storage;

import java.util.Map;

public final class UploadOptions {
    public final Map<String, String> params;
    public final UpProgressHandler progressHandler;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
            UpProgressHandler progressHandler, UpCancellationSignal cancellationSignal) {
        this.params = params;
        this.progressHandler = progressHandler;
    }
}
