/*
 * Probes a media file once, at construction, through a native method, and exposes the result and
 * media properties as public fields.
 */
package qsbk.app.ye.videotools.utils;

import qsbk.app.ye.videotools.recorder.MediaRecorder;

public class MediaProbe {

    public boolean mSuccessed = false;
    public long mDuration = 0;
    public int mSampleRate = 0;
    public int mChannels = 0;
    public int mWidth = 0;
    public int mHeight = 0;
    public int mRotate = 0;

    private native boolean probe(String path);

    public MediaProbe(String path) {

        // If the native library fails to load, probe is never called and mSuccessed stays false.
        if (MediaRecorder.loadLibrary()) {
            mSuccessed = probe(path);
        }
    }
}
