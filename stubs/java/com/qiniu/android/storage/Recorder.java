// Stand-in for the Qiniu SDK's Recorder: where the progress of resumable uploads would be kept.
package com.qiniu.android.storage;

public interface Recorder {
}
