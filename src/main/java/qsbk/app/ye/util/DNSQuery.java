/*
 * Keeps a chosen host per service name in preferences for HTTP requests. forceFresh downloads a
 * config mapping each service to candidate hosts, stores it under "httpdns" and speed-tests every
 * service. speed requests a test URL on each host of one service and, once all hosts have
 * answered, stores the fastest successful one under "httpdns_" plus the service name. lookup reads
 * that key and falls back to a built-in default. When no config is stored, a built-in one lists
 * only the default API host. Failed config downloads are retried through a static counter.
 */
package qsbk.app.ye.util;

import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.ye.network.HttpTask;

public class DNSQuery {

	private static DNSQuery instance = null;
	private static final String TAG = "DNSQuery";
	private static final String DEFAULT_HTTP_DNS_API_DOMAIN = "api.ye.example";

	private static final String DEFAULT_HTTP_DNS_CONFIG = "{\"api\": [\"" + DEFAULT_HTTP_DNS_API_DOMAIN + "\"]}";
	private static final int RETRY_COUNT = 2;
	/**
	 * Counts config re-download attempts; it is reset to 0 by a successful parse or by
	 * forceFresh(true).
	 */
	private static final AtomicInteger retry = new AtomicInteger();

	private DNSQuery() {
	}

	public static synchronized DNSQuery getInstance() {
		if (null == instance) {
			instance = new DNSQuery();
		}
		return instance;
	}

	/**
	 * Returns null for an empty name, or for an unknown name with nothing stored, since
	 * getDefaultDomain has no default for it.
	 */
	public String lookup(String idc) {
        if (TextUtils.isEmpty(idc)) {
            return null;
        }
        return PreferenceUtils.instance().getString("httpdns_"+idc, getDefaultDomain(idc));
    }

	public String getDefaultDomain(String idc) {
		if (IDC.API.equals(idc)) {
			return DEFAULT_HTTP_DNS_API_DOMAIN;
		}
		return null;
	}

    public void speed(final String type) {
        if (TextUtils.isEmpty(type)) {
            return;
        }
        // Expected shape is an object mapping service names to host arrays, for example {"api":
        // ["h1", "h2"]}.
        final String json = PreferenceUtils.instance().getString("httpdns", DEFAULT_HTTP_DNS_CONFIG);
        try {
            // Counts the hosts that have answered. Successes and failures both count toward the
            // host total.
            final AtomicInteger answered = new AtomicInteger();
            // Shared by all callbacks of this call; holds "host" and "delta" of the fastest
            // success so far.
            final JSONObject optimalSolution = new JSONObject();
            JSONObject jsonObj = new JSONObject(json);
            final JSONArray jsonArr = jsonObj.optJSONArray(type);
            if (jsonArr != null && jsonArr.length() > 0) {
                for (int i = 0; i < jsonArr.length(); i++) {
                    final String host = jsonArr.getString(i);
                    final TimeDelta delta = new TimeDelta();
                    String testUrl = "http://api.ye.example/api/v1/config/speed/test".replace("http://api.ye.example", "http://" + host);
                    String url = HttpTask.buildUrlParams(testUrl);
                    HttpUtil.get(url, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            long d = delta.getDelta();
                            LogUtils.d(TAG,"speed test " + host + " cost " + d);
                            // The MAX_VALUE default lets the first success always win. With
                            // answers costing 120 then 80, host two is kept; on a tie the earlier
                            // host stays.
                            if (optimalSolution.optLong("delta", Long.MAX_VALUE) > d) {
                                try {
                                    optimalSolution.put("host", host);
                                    optimalSolution.put("delta", d);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            cacheOptimalSolution(type,answered, optimalSolution);
                        }

                        private void cacheOptimalSolution(String type, AtomicInteger answered, JSONObject optimalSolution) {
                            answered.addAndGet(1);
                            // Saves only on the last answer. If every host failed, "host" is
                            // empty, nothing is written, and lookup keeps the previous or default
                            // value.
                            if (answered.intValue() == jsonArr.length()) {
                                String host = optimalSolution.optString("host");
                                if (!TextUtils.isEmpty(host)) {
                                    LogUtils.d(TAG,"optimal solution is " + host + " in " + json + " after speed test");
                                    PreferenceUtils.instance().putString("httpdns_"+type, host);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            cacheOptimalSolution(type, answered, optimalSolution);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // The JSON-error failure is routed into the string overload, so every
                            // failure is counted toward the host total.
                            onFailure(statusCode, headers, (String) null, throwable);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	public void freshCache(String domain) {
	}
	
	public void clearCache() {
	}

	/**
	 * Pings the address four times and parses the average round-trip from the summary output.
	 * Returns 0 when no "avg" line is read or reading fails.
	 */
	public long speedTest(String ip) {
		long delay = 0;
		String str = new String();
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("ping -c 4 " + ip);
			BufferedReader buf = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			while ((str = buf.readLine()) != null) {

				if (str.contains("packet loss")) {
					int i = str.indexOf("received");
					int j = str.indexOf("%");
					System.out.println("丢包率:" + str.substring(i + 10, j + 1));
					str.substring(i + 10, j + 1);

				}
				if (str.contains("avg")) {
					// For "rtt min/avg/max/mdev = 12.3/15.6/20.1/2.0 ms", the first '/' at index
					// 20 or later follows the min value. The text up to the next '.' is "15", the
					// integer part of avg.
					int i = str.indexOf("/", 20);
					int j = str.indexOf(".", i);
					System.out.println("延迟:" + str.substring(i + 1, j));
					delay = Long.parseLong(str.substring(i + 1, j));
				}

			}
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (p != null) {
				p.destroy();
			}
		}
		return delay;

	}

    /**
     * Public entry point; starts with a fresh retry budget.
     */
    public void forceFresh() {
        forceFresh(true);
    }

    public void forceFresh(boolean resetRetry) {
        if (resetRetry) {
            retry.set(0);
        }
        String url = HttpTask.buildUrlParams("http://api.ye.example/api/v1/config/httpdns");
        HttpUtil.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // A response lacking "data" or "idc_list" throws and is caught below, which
                    // triggers a retry.
                    JSONObject idcObj = response.optJSONObject("data").optJSONObject("idc_list");
                    String idcStr = idcObj.toString();
                    LogUtils.e(TAG, "httpdns config is " + idcStr);
                    if (!TextUtils.isEmpty(idcStr)) {
                        PreferenceUtils.instance().putString("httpdns", idcStr);
                        // Every service in the new config is re-tested, so the stored host choices
                        // follow the new list.
                        speedAll(idcObj);
                    }
                    retry.set(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    retry();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                retry();
            }

            // The counter goes 0 to 1 to 2 and then stops, so a failing config is requested at
            // most three times per forceFresh().
            private void retry() {
                if (retry.intValue() < RETRY_COUNT) {
                    retry.getAndIncrement();
                    forceFresh(false);
                }
            }
        });
    }

    public void speedAll() {
        String json = PreferenceUtils.instance().getString("httpdns", DEFAULT_HTTP_DNS_CONFIG);
        if (!TextUtils.isEmpty(json)) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(json);
                speedAll(jsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts an independent asynchronous speed test for each key of the config object.
     */
    public void speedAll(JSONObject idcObj) {
        if (idcObj != null) {
            Iterator it = idcObj.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                speed(key);
            }
        }
    }

    public interface IDC {
        public static final String API = "api";
    }
}
