/*
 * Measures wall-clock milliseconds elapsed since the object was created.
 */
package qsbk.app.ye.util;

/**
 * 计时: 创建时开始，getDelta 返回自创建以来经过的毫秒数
 */
public class TimeDelta {

    private final long mStart = System.currentTimeMillis();

    public long getDelta() {
        return System.currentTimeMillis() - mStart;
    }
}
