// Stand-in for the Qiniu SDK's UpCancellationSignal: the type of an UploadOptions argument the app
// leaves null.
package com.qiniu.android.storage;

public interface UpCancellationSignal {
}
