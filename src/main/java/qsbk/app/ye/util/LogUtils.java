/*
 * Thin wrappers over android.util.Log for the debug, warn, error, info and verbose levels, each
 * with an explicit tag or DEFAULT_TAG. All of them are gated by the constant LOGGABLE.
 */
package qsbk.app.ye.util;

import android.util.Log;

public class LogUtils {
    /**
     * Setting this to false turns every method in this class into a no-op.
     */
    public static final boolean LOGGABLE = true;
    public static final String DEFAULT_TAG = "ye";

    public static void d(String tag, String str) {
        if (LOGGABLE) {
            // Concatenating with "" turns a null message into the text "null" instead of handing
            // null to Log.
            Log.d(tag, "" + str);
        }
    }

    public static void d(String str) {
        if (LOGGABLE) {
            Log.d(DEFAULT_TAG, "" + str);
        }
    }

    public static void w(String tag, String str) {
        if (LOGGABLE) {
            Log.w(tag, "" + str);
        }
    }

    public static void w(String str) {
        if (LOGGABLE) {
            Log.w(DEFAULT_TAG, "" + str);
        }
    }

    public static void e(String tag, String str) {
        if (LOGGABLE) {
            Log.e(tag, "" + str);
        }
    }

    public static void e(String tag, String str, Throwable e) {
        if (LOGGABLE) {
            Log.e(tag, "" + str, e);
        }
    }

    public static void e(String str) {
        if (LOGGABLE) {
            Log.e(DEFAULT_TAG, "" + str);
        }
    }

    public static void i(String tag, String str) {
        if (LOGGABLE) {
            Log.i(tag, "" + str);
        }
    }

    public static void i(String str) {
        if (LOGGABLE) {
            Log.i(DEFAULT_TAG, "" + str);
        }
    }

    public static void v(String tag, String str) {
        if (LOGGABLE) {
            Log.v(tag, "" + str);
        }
    }

    public static void v(String str) {
        if (LOGGABLE) {
            Log.v(DEFAULT_TAG, "" + str);
        }
    }
}
