/*
 * Sends GET requests through one AsyncHttpClient created when the class loads and shared by all
 * callers; results go to the given handler.
 */
package qsbk.app.ye.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 基于 android-async-http 的简单请求
 */
public class HttpUtil {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, AsyncHttpResponseHandler handler) {
        client.get(url, handler);
    }
}
