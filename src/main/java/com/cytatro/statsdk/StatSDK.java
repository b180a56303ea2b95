/*
 * Collects analytics events into one shared batch under the class lock and sends each batch as
 * JSON from a single background thread. Every public event call goes through addEvent, which
 * stamps and appends the event. The 30th event, or forceReport, makes report swap in an empty
 * batch and queue the full one for send. A failed send hands its batch to putBack, which appends
 * the events gathered meanwhile, so they go out together later. init should come first to set the
 * app key; addEvent and forceReport only fill in the context when it is still missing.
 */
package com.cytatro.statsdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 用户行为统计: 事件先攒在 DataObj 里，满 MAX_COUNT 条或 forceReport 时以一个 JSON 批次
 * POST 到 Constant.URL:
 * {"head":{app_key, app_ver, chn, did, cuid, sdk_ver, os, model}, "count", "start", "end",
 *  "events":[{"id", "label", "value"?, "args":[...]?, "ts"}]}
 * 页面停留(onResume/onPause)记为 id 为 Constant.INNER_EVENT_ID 的事件，label 为页面类名，value 为毫秒数。
 * 上报失败的事件放回，下次再报。
 */
public class StatSDK {

    private static final String TAG = "StatSDK";
    /** 攒够这么多条自动上报 */
    private static final int MAX_COUNT = 30;

    private static Context sContext;
    private static boolean sDebug = false;
    /**
     * One head shared by every batch, so app info set later also reaches batches already queued,
     * since the head is filled at send time.
     */
    private static final HeadObj sHeadObj = new HeadObj();
    /**
     * The batch being filled; replaced by report and putBack, both only while the class lock is
     * held.
     */
    private static DataObj sDataObj = newDataObj();
    /**
     * Start time of each open page, keyed by the context's class name, between onResume and
     * onPause.
     */
    private static final Map<String, Long> sPageStart = new HashMap<String, Long>();
    /**
     * One worker thread, so batches are sent one at a time in the order they were queued.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private static DataObj newDataObj() {
        DataObj data = new DataObj();
        data.headObj = sHeadObj;
        return data;
    }

    public static synchronized void init(String appKey, Context context) {
        sContext = context.getApplicationContext();
        sHeadObj.appKey = appKey;
        // send calls generateAndGetCUID again on each batch before it fills the head.
        sDataObj.generateAndGetCUID(sContext);
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static synchronized void setAppInfo(String version, String channel, String deviceId) {
        sHeadObj.appVersion = version;
        sHeadObj.channel = channel;
        sHeadObj.deviceId = deviceId;
    }

    public static synchronized void onResume(Context context) {
        // A second onResume for the same class overwrites the start, so only the last one is
        // timed.
        sPageStart.put(context.getClass().getName(), System.currentTimeMillis());
    }

    public static synchronized void onPause(Context context) {
        String page = context.getClass().getName();
        // Removed so a later onPause without a new onResume records nothing.
        Long start = sPageStart.remove(page);
        if (start != null) {
            // Duration in ms, cast to int; userEvent false lets the reserved inner id through.
            // Example: resumed at 1000 and paused at 4500 gives value 3500.
            addEvent(context, Constant.INNER_EVENT_ID, page, (int) (System.currentTimeMillis() - start), false);
        }
    }

    public static void onEvent(Context context, String id, String label) {
        addEvent(context, id, label, null, true);
    }

    public static void onEvent(Context context, String id, String label, int value) {
        addEvent(context, id, label, value, true);
    }

    public static void onEvent(Context context, String id, String label, String arg1, String arg2, String arg3) {
        addEvent(context, id, label, null, true, arg1, arg2, arg3);
    }

    public static void onEvent(Context context, String id, String label, int value, String arg1, String arg2, String arg3) {
        addEvent(context, id, label, value, true, arg1, arg2, arg3);
    }

    private static synchronized void addEvent(Context context, String id, String label, Integer value, boolean userEvent, String... args) {
        // onEvent callers may not use the reserved page-stay id; only onPause may, by passing
        // userEvent false.
        if (id == null || (userEvent && Constant.INNER_EVENT_ID.equals(id))) {
            Log.w(TAG, "invalid event id: " + id);
            return;
        }
        // Lets events be recorded before init, since send needs a context for generateAndGetCUID.
        if (sContext == null) {
            sContext = context.getApplicationContext();
        }
        long now = System.currentTimeMillis();
        JSONObject event = new JSONObject();
        try {
            event.put("id", id);
            event.put("label", label);
            if (value != null) {
                event.put("value", value.intValue());
            }
            if (args.length > 0) {
                JSONArray array = new JSONArray();
                for (String arg : args) {
                    array.put(arg);
                }
                event.put("args", array);
            }
            event.put("ts", now);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The first event of a batch sets its start; every event moves end forward.
        if (sDataObj.count == 0) {
            sDataObj.start = now;
        }
        sDataObj.end = now;
        sDataObj.events.put(event);
        sDataObj.count++;
        if (sDebug) {
            Log.d(TAG, "event " + event);
        }
        // With MAX_COUNT 30 the 30th event triggers a send; a batch merged by putBack may already
        // hold more, and then the next event reports it because the test is >=.
        if (sDataObj.count >= MAX_COUNT) {
            report();
        }
    }

    public static synchronized void forceReport(Context context) {
        if (sContext == null) {
            sContext = context.getApplicationContext();
        }
        report();
    }

    /** 调用时已持有锁: 换下当前批次，在后台线程发送 */
    private static void report() {
        // An empty batch is not queued, so forceReport with no events does nothing.
        if (sDataObj.count == 0) {
            return;
        }
        final DataObj data = sDataObj;
        // Swapped before queuing: new events go to a fresh batch while the old one is sent off the
        // lock.
        sDataObj = newDataObj();
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!send(data)) {
                    putBack(data);
                }
            }
        });
    }

    /**
     * Runs on the executor thread without the lock; returns true only for HTTP 200, and false for
     * any other code or any exception.
     */
    private static boolean send(DataObj data) {
        HttpURLConnection conn = null;
        try {
            data.generateAndGetCUID(sContext);
            data.headObj.fill(data.headJSONData);
            JSONObject body = new JSONObject();
            body.put("head", data.headJSONData);
            body.put("count", data.count);
            body.put("start", data.start);
            body.put("end", data.end);
            body.put("events", data.events);
            byte[] bytes = body.toString().getBytes("UTF-8");
            data.setDataSize(bytes.length);

            conn = (HttpURLConnection) new URL(Constant.URL).openConnection();
            conn.setConnectTimeout(Constant.CONNECT_TIMEOUT);
            conn.setReadTimeout(Constant.READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.close();
            int code = conn.getResponseCode();
            if (sDebug) {
                Log.d(TAG, "report " + data.count + " events, " + bytes.length + " bytes: " + code);
            }
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Log.w(TAG, "report failed: " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** 发送失败的事件放回当前批次的前面 */
    private static synchronized void putBack(DataObj failed) {
        DataObj current = sDataObj;
        // Events added while the failed send ran go after the failed ones, keeping time order; the
        // failed batch keeps its own start.
        for (int i = 0; i < current.events.length(); i++) {
            failed.events.put(current.events.opt(i));
        }
        // end moves only when the current batch has events, since an empty batch's end was never
        // set.
        if (current.count > 0) {
            failed.end = current.end;
        }
        failed.count += current.count;
        // The head object and recorded size are cleared; send sets them again on the next try.
        failed.headJSONData = new JSONObject();
        failed.setDataSize(-1);
        sDataObj = failed;
    }
}
