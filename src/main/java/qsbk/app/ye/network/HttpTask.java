/*
 * Sends request actions through one shared Volley queue. request() picks GET or POST from the
 * action's method. buildUrlParams rewrites the host to a looked-up address and adds the default
 * device and session parameters plus a signature. The Volley callbacks then hand either the raw
 * body or a translated error to the action's dealResponse overloads. For GET, the business
 * parameters go into the query string next to the defaults. For POST, they travel as form fields
 * and reach the query only through the signature.
 */
package qsbk.app.ye.network;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import qsbk.app.ye.ConfigManager;
import qsbk.app.ye.YeApplication;
import qsbk.app.ye.util.DNSQuery;
import qsbk.app.ye.util.DeviceUtils;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.Md5Utils;
import qsbk.app.ye.util.NetworkUtils;
import qsbk.app.ye.util.PreferenceUtils;

public class HttpTask {

    private RequestQueue mRequestQueue;
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * object. Only one queue is created per process.
     */
    private static volatile HttpTask sInstance;
    private static final String TAG = HttpTask.class.getSimpleName();

    public static HttpTask getInstance() {
        if (sInstance == null) {
            synchronized (HttpTask.class) {
                if (sInstance == null) {
                    sInstance = new HttpTask();
                }
            }
        }
        return sInstance;
    }

    private HttpTask() {
        // Uses the application context, so the queue does not hold on to any activity.
        mRequestQueue = Volley.newRequestQueue(YeApplication.getAppContext());
    }

    /**
     * 执行请求
     *
     * @param reqAction
     */
    public void request(BaseReqAction reqAction) {
        // Only the exact string GET selects GET; any other value, including null, is sent as POST.
        if (HttpTask.GET.equals(reqAction.getMethod())) {
            //get方式
            getInstance().get(reqAction);
        } else {
            //默认post
            getInstance().post(reqAction);
        }
    }

    private void get(final BaseReqAction reqAction) {
        // With post false, the default parameters are written into the very map the action
        // returned, and the signature covers the business parameters together with the defaults.
        String url = HttpTask.buildUrlParams(reqAction.getUrl(), reqAction.buildRequestParams(), false);
        // Logs the action's original URL, not the resolved and signed one.
        LogUtils.d(TAG, "get request url : " + reqAction.getUrl());
        StringRequest request = new StringRequest(url, new SuccessResponse(reqAction), new ErrorResponse(reqAction, url, null)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return buildHeaders(reqAction.buildRequestHeader());
            }
        };

        mRequestQueue.add(request);
    }

    private void post(final BaseReqAction reqAction) {
        // Built once and captured, so the signature in the URL and the form body from getParams
        // come from the same map.
        final Map<String, String> postParams = reqAction.buildRequestParams();
        // With post true, a separate map is used for the query. The business parameters are signed
        // but left out of the URL and reach the server only through getParams.
        String url = HttpTask.buildUrlParams(reqAction.getUrl(), postParams, true);
        LogUtils.d(TAG, "post request url : " + reqAction.getUrl());
        LogUtils.d(TAG, "body : " + (postParams != null ? postParams.keySet().toString() : ""));
        StringRequest request = new StringRequest(Request.Method.POST, url, new SuccessResponse(reqAction), new ErrorResponse(reqAction, url, postParams)) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return buildHeaders(reqAction.buildRequestHeader());
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return postParams;
            }
        };
        mRequestQueue.add(request);
    }

    /**
     * Volley needs a non-null header map, so a null from the action becomes an empty map.
     */
    private Map<String, String> buildHeaders(Map<String, String> headers) {

        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        return headers;
    }

    /**
     * Passes the raw body to the action, which parses it and calls the listener.
     */
    private class SuccessResponse implements Response.Listener<String> {

        private BaseReqAction reqAction;

        public SuccessResponse(BaseReqAction reqAction) {
            this.reqAction = reqAction;
        }

        @Override
        public void onResponse(String response) {
            LogUtils.d(TAG, "response : " + response);
            reqAction.dealResponse(response);
        }
    }

    /**
     * Keeps the full signed URL and the POST parameters so the failure event can record them; for
     * GET the parameters are null.
     */
    private class ErrorResponse implements Response.ErrorListener {

        private BaseReqAction reqAction;
        private String url;
        private Map<String, String> params;

        public ErrorResponse(BaseReqAction reqAction, String url, Map<String, String> params) {
            this.reqAction = reqAction;
            this.url = url;
            this.params = params;
        }

        /**
         * Turns Volley error types into short user-facing messages. Timeouts and connection errors
         * also refresh the DNS cache entry for the action's host, so the next request looks the
         * host up again.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            LogUtils.e(TAG, error.getMessage(), error);
            String msg = error.getMessage();
            if (error instanceof ServerError) {
                msg = "系统走神了，请稍后重试";
            } else if (error instanceof TimeoutError) {
                // The domain comes from the action's unresolved URL, so the refreshed cache entry
                // is keyed by the host name, not by the address it was swapped for.
                String domain = HttpTask.extractDomain(reqAction.getUrl());
                DNSQuery.getInstance().freshCache(domain);
                msg = "请求超时，请稍后重试";
            } else if (error instanceof NetworkError) {
                msg = "系统走神了，请稍后重试";
            } else if (error instanceof NoConnectionError) {
                String domain = HttpTask.extractDomain(reqAction.getUrl());
                DNSQuery.getInstance().freshCache(domain);
                msg = "系统走神了，请稍后重试";
            } else if (error instanceof ParseError) {
                msg = "系统走神了，请稍后重试";
            } else {
                // For other errors, Volley's own message is kept unless it is empty.
                if (TextUtils.isEmpty(msg)) {
                    msg = "系统走神了，请稍后重试";
                }
            }
            // Uses the HTTP status when a response came back and -1 when there was none, such as a
            // timeout; dealResponse passes this on as the failure type.
            int type = error.networkResponse != null ? error.networkResponse.statusCode : -1;
            reqAction.dealResponse(type, msg, url, params);
        }
    }

    public static final String GET = "get";
    public static final String POST = "post";
    /**
     * Secret mixed into every signature by genSign; the server must use the same value to check
     * "sig".
     */
    private static final String SALT = "YOUR_SIGN_SALT";

    /**
     * Swaps the host in a URL for a looked-up address. If either the host or the lookup is empty,
     * the URL is returned unchanged.
     */
    public static String resolveDomain(String url) {
        String domain = HttpTask.extractDomain(url);
        if (!TextUtils.isEmpty(domain)) {
            // The lookup uses the fixed key "api", whatever the URL's host is.
            String ipAddress = DNSQuery.getInstance().lookup("api");
            if (!TextUtils.isEmpty(ipAddress)) {
                // String.replace swaps every occurrence of the host text, not just the first.
                url = url.replace(domain, ipAddress);
            }
        }
        return url;
    }

    public static String extractDomain(String url) {
        String domain = null;
        if (!TextUtils.isEmpty(url)) {
            int domainStartIndex = url.indexOf("://");
            if (domainStartIndex > 0) {
                String urlPostfix = url.substring(domainStartIndex + 3);
                int domainEndIndex = urlPostfix.indexOf("/");
                if (domainEndIndex > 0) {
                    domain = urlPostfix.substring(0, domainEndIndex);
                } else {
                    domain = urlPostfix;
                }
                // 去掉端口号
                int colonIndex = domain.indexOf(":");
                if (colonIndex > 0) {
                    domain = domain.substring(0, colonIndex);
                }
            }
        }
        return domain;
    }

    /**
     * The one-argument form skips host resolution but still adds the default parameters and
     * signature.
     */
    public static String buildUrlParams(String url) {
        return buildUrlParams(url, null, false, false);
    }

    public static String buildUrlParams(String url, Map<String, String> params, boolean post) {
        return buildUrlParams(url, params, post, true);
    }

    /**
     * Always gives a URL with at least the default parameters after "?", because addDefaultParams
     * fills the map even when params is null. Values are appended exactly as stored.
     */
    public static String buildUrlParams(String url, Map<String, String> params, boolean post, boolean resolveDomain) {

        if (resolveDomain) {
            url = resolveDomain(url);
        }
        if (params == null) {
            params = new HashMap<String, String>();
        }

        // post时业务参数只参与签名，不拼入url
        Map<String, String> map;
        // A POST keeps the business parameters out of the query string but still passes them to
        // the signature, so the server can check the form body against "sig".
        if (post) {
            map = new HashMap<String, String>();
            addDefaultParams(map, params);
        } else {
            map = params;
            addDefaultParams(map, null);
        }
        StringBuffer sb = new StringBuffer();
        sb.append(url).append("?");
        // Keys follow the map's own iteration order. This does not affect the signature, because
        // genSign sorts keys on its own.
        Object[] array = map.keySet().toArray();
        for (int i = 0; i < array.length; i++) {
            Object key = array[i];
            String k = String.valueOf(key);
            String value = map.get(k);
            if (i != 0) {
                sb.append("&");
            }
            sb.append(k).append("=").append(value);
        }
        return sb.toString();
    }

    /**
     * Adds the session token (when one is stored), app and system version, channel, network type,
     * device model, device id, timestamp in seconds, and finally "sig". The signature is computed
     * after the other defaults are in the map so that it covers them. postParams are the extra,
     * unsent values to sign; GET passes null.
     */
    public static void addDefaultParams(Map<String, String> params, Map<String, String> postParams) {

        if (params != null) {

            // Unix time in seconds; for example, 1 700 000 000 500 ms becomes 1700000000.
            long time = System.currentTimeMillis() / 1000;

            String token = PreferenceUtils.instance().getToken();
            // With no stored token the key is left out entirely, not sent empty.
            if (!TextUtils.isEmpty(token)) {
                params.put("token", token);
            }

            try {
                params.put("ver", DeviceUtils.getAppVersion());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            params.put("sys", "android_" + DeviceUtils.getSystemVersion());
            params.put("chn", ConfigManager.getInstance().getChannel());

            params.put("net", "" + NetworkUtils.getInstance().getNetworkType());
            // Spaces are removed from the model name because values are put into the URL without
            // encoding.
            params.put("mod", DeviceUtils.getDeviceModel().replace(" ", ""));
            params.put("did", DeviceUtils.getDeviceId());
            params.put("ts", Long.toString(time));

            // Lowercased with a fixed locale so the hex digest does not change with the device
            // language.
            String newSign = genSign(params, postParams);
            newSign = newSign.toLowerCase(Locale.CHINESE);
            params.put("sig", newSign);
        }
    }

    /**
     * Concatenates key then value with no separator. The POST parameters come first in sorted key
     * order, then params in sorted key order, with "file" and "sig" skipped in both. The result
     * goes to Md5Utils.encryptMD5 with SALT. For example, postParams {b=2, a=1} and params {ts=9}
     * give "a1b2ts9". A null value is appended as the text "null".
     */
    public static String genSign(Map<String, String> params, Map<String, String> postParams) {
        String newSign = null;
        if (params != null) {

            StringBuffer sb = new StringBuffer();
            // The two maps are sorted separately, so a POST key always comes before every default
            // key, even when it would sort after them.
            if (postParams != null) {
                Object[] array = postParams.keySet().toArray();
                if (array != null) {
                    Arrays.sort(array);
                }
                for (Object k : array) {
                    String k_ = String.valueOf(k);
                    // "sig" is skipped so that a map that already has a signature from an earlier
                    // send still signs the same text.
                    if (!k_.equals("file") && !k_.equals("sig")) {
                        String value = postParams.get(k);
                        sb.append(k_).append("").append(value);
                    }
                }
            }

            Object[] array = params.keySet().toArray();
            if (array != null) {
                Arrays.sort(array);
            }
            for (Object k : array) {
                String k_ = String.valueOf(k);
                if (!k_.equals("file") && !k_.equals("sig")) {
                    String value = params.get(k);
                    sb.append(k_).append("").append(value);
                }
            }
            String sign = sb.toString();
            newSign = Md5Utils.encryptMD5(sign, HttpTask.SALT);
        }
        return newSign;
    }

}
