// Stand-in for UMeng feedback's FeedbackAgent: the feedback conversation and user info are kept on the
// device (SharedPreferences "umeng_fb") and exchanged as JSON with the feedback server at HOST:
// POST HOST + "sync" (see model.Conversation) and POST HOST + "user_info"
// {"device_id", "contact":{..}, "remark":{..}}, answered 200 with any JSON object.
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class FeedbackAgent {
    public static final String HOST = "http://fb.ye.example/feedback/";
    private static Conversation sDefaultConversation;

    private final Context mContext;

    public FeedbackAgent(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Every agent shares one conversation, so no copy overwrites another's replies. */
    public Conversation getDefaultConversation() {
        synchronized (FeedbackAgent.class) {
            if (sDefaultConversation == null) {
                sDefaultConversation = new Conversation(mContext);
            }
            return sDefaultConversation;
        }
    }

    public void sync() {
        getDefaultConversation().sync(null);
    }

    public UserInfo getUserInfo() {
        String json = prefs(mContext).getString("user_info", null);
        if (json == null) {
            return null;
        }
        UserInfo info = new UserInfo();
        try {
            JSONObject o = new JSONObject(json);
            info.setContact(toMap(o.optJSONObject("contact")));
            info.setRemark(toMap(o.optJSONObject("remark")));
        } catch (JSONException e) {
            Log.w("FeedbackAgent", "bad stored user info", e);
        }
        return info;
    }

    public void setUserInfo(UserInfo info) {
        JSONObject o = new JSONObject();
        try {
            o.put("contact", info.getContact() == null ? null : new JSONObject(info.getContact()));
            o.put("remark", info.getRemark() == null ? null : new JSONObject(info.getRemark()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        prefs(mContext).edit().putString("user_info", o.toString()).apply();
    }

    /** Sends the stored user info; blocks, so call it off the main thread. */
    public boolean updateUserInfo() {
        try {
            String json = prefs(mContext).getString("user_info", "{}");
            JSONObject body = new JSONObject(json).put("device_id", deviceId(mContext));
            post("user_info", body);
            return true;
        } catch (Exception e) {
            Log.w("FeedbackAgent", "user info not sent: " + e);
            return false;
        }
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("umeng_fb", Context.MODE_PRIVATE);
    }

    /** A random id made once per installation; the server files the conversation under it. */
    public static synchronized String deviceId(Context context) {
        String id = prefs(context).getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs(context).edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** POSTs body as JSON to HOST + path and returns the JSON answer; anything but HTTP 200 throws. */
    public static JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(HOST + path).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            if (status != 200) {
                throw new IOException("HTTP " + status);
            }
            return new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    private static Map<String, String> toMap(JSONObject o) {
        if (o == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, o.optString(key));
        }
        return map;
    }
}
