/*
 * Helpers for the media cache: getFileName maps a URL to a stable cache file name, and
 * getRedirectUrl resolves a URL's redirects with HEAD requests.
 */
package qsbk.app.ye.network.localproxy;

import java.net.HttpURLConnection;
import java.net.URL;

import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.Md5Utils;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();
    private static final int MAX_REDIRECTS = 5;

    /**
     * 由url得到缓存文件名：url的md5，保留原文件的扩展名（如.mp4），同一url总得到同一文件名
     */
    public static String getFileName(String url) {
        // The MD5 covers the whole URL, query included, so URLs differing only in query get
        // different files.
        String name = Md5Utils.encryptMD5(url);
        String path = url;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        // Keeps the last path segment with query and fragment removed. Example: a URL ending in
        // /v/a.mp4?t=1 gives a.mp4, so the name is the MD5 plus .mp4.
        path = path.substring(path.lastIndexOf('/') + 1);
        int dot = path.lastIndexOf('.');
        // The extension must be 1 to 5 letters or digits: a trailing dot or a 6-character suffix
        // adds nothing.
        if (dot >= 0 && path.length() - dot > 1 && path.length() - dot <= 6) {
            String ext = path.substring(dot + 1);
            if (ext.matches("[A-Za-z0-9]+")) {
                name += "." + ext;
            }
        }
        return name;
    }

    /**
     * 跟随重定向，返回最终的url；出错时返回已知的最后一个url
     */
    public static String getRedirectUrl(String url) {
        String current = url;
        for (int i = 0; i < MAX_REDIRECTS; i++) {
            HttpURLConnection http = null;
            try {
                http = (HttpURLConnection) new URL(current).openConnection();
                // Redirects are followed by hand, one HEAD per hop, at most MAX_REDIRECTS hops;
                // after five the fifth target is returned unrequested.
                http.setInstanceFollowRedirects(false);
                http.setConnectTimeout(10 * 1000);
                http.setReadTimeout(10 * 1000);
                http.setRequestMethod("HEAD");
                int code = http.getResponseCode();
                String location = http.getHeaderField("Location");
                // A non-3xx code, or a 3xx without Location, ends the search at the current URL.
                if (code < 300 || code >= 400 || location == null) {
                    break;
                }
                // A relative Location is resolved against the URL that sent it.
                current = new URL(new URL(current), location).toString();
            } catch (Exception e) {
                LogUtils.e(TAG, "redirect " + current, e);
                break;
            } finally {
                if (http != null) {
                    http.disconnect();
                }
            }
        }
        return current;
    }
}
