/*
 * A HandlerThread that applies the given Android thread priority to itself inside run, before its
 * looper starts. The default is -16.
 */
package qsbk.app.ye.network.localproxy;

import android.os.HandlerThread;

public class HttpHandlerThread extends HandlerThread {
    private final int mPriority;
    public HttpHandlerThread(String name) {
        // 默认较高的线程优先级
        this(name, -16);
    }
    public HttpHandlerThread(String name, int priority) {
        super(name);
        mPriority = priority;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(mPriority);
        super.run();
    }
}
