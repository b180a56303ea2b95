// Stand-in for UMeng feedback's Conversation: the replies, kept on the device, and their sync with the
// feedback server. POST FeedbackAgent.HOST + "sync" with
// {"device_id", "replies":[{"reply_id","content","content_type","created_at"[,"image":base64 JPEG]}]}
// (the user replies not yet sent; the server ignores reply_ids it already has) is answered with
// {"replies":[same fields]}: all developer replies of the device; the ones not yet here are added.
package com.umeng.fb.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.util.c;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Conversation {
    private final Context mContext;
    private final List<Reply> mReplies = new ArrayList<Reply>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public Conversation(Context context) {
        mContext = context.getApplicationContext();
        try {
            JSONArray stored = new JSONArray(FeedbackAgent.prefs(mContext).getString("replies", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject o = stored.getJSONObject(i);
                Reply reply = fromJson(o, o.optString("type"));
                reply.status = o.optString("status", null);
                mReplies.add(reply);
            }
        } catch (JSONException e) {
            Log.w("Conversation", "bad stored replies", e);
        }
    }

    public List<Reply> getReplyList() {
        return mReplies;
    }

    public void addUserReply(String content) {
        addUserReply(content, "U" + UUID.randomUUID().toString(), "text_reply", -1);
    }

    /**
     * audioDuration is ignored in this stub, while UMeng's class keeps it on the reply for audio
     * replies.
     */
    public void addUserReply(String content, String replyId, String contentType, float audioDuration) {
        Reply reply = new Reply(content, replyId, "user_reply", System.currentTimeMillis());
        reply.content_type = contentType;
        reply.status = "not_sent";
        mReplies.add(reply);
        save();
    }

    /** Sends the unsent user replies and fetches the developer replies; listener may be null. */
    public void sync(final SyncListener listener) {
        final List<Reply> toSend = new ArrayList<Reply>();
        final JSONArray replies = new JSONArray();
        final JSONObject body = new JSONObject();
        try {
            for (Reply reply : mReplies) {
                if ("user_reply".equals(reply.type) && !"sent".equals(reply.status)) {
                    reply.status = "sending";
                    toSend.add(reply);
                    replies.put(toJson(reply));
                }
            }
            body.put("device_id", FeedbackAgent.deviceId(mContext)).put("replies", replies);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        save();
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = null;
                try {
                    for (int i = 0; i < toSend.size(); i++) {
                        if ("image_reply".equals(toSend.get(i).content_type)) {
                            replies.getJSONObject(i).put("image", readImage(toSend.get(i).reply_id));
                        }
                    }
                    answer = FeedbackAgent.post("sync", body);
                } catch (Exception e) {
                    Log.w("Conversation", "feedback sync failed: " + e);
                }
                final JSONObject result = answer;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSynced(toSend, result, listener);
                    }
                });
            }
        }).start();
    }

    private void onSynced(List<Reply> sent, JSONObject answer, SyncListener listener) {
        List<Reply> received = null;
        if (answer == null) {
            for (Reply reply : sent) {
                if ("sending".equals(reply.status)) {
                    reply.status = "not_sent";
                }
            }
        } else {
            for (Reply reply : sent) {
                reply.status = "sent";
            }
            received = new ArrayList<Reply>();
            Set<String> known = new HashSet<String>();
            for (Reply reply : mReplies) {
                known.add(reply.reply_id);
            }
            JSONArray devReplies = answer.optJSONArray("replies");
            for (int i = 0; devReplies != null && i < devReplies.length(); i++) {
                JSONObject o = devReplies.optJSONObject(i);
                if (o == null || known.contains(o.optString("reply_id"))) {
                    continue;
                }
                Reply reply = fromJson(o, "dev_reply");
                reply.status = "sent";
                if (o.has("image")) {
                    writeImage(reply.reply_id, o.optString("image"));
                }
                known.add(reply.reply_id);
                received.add(reply);
                mReplies.add(reply);
            }
            Collections.sort(mReplies, new Comparator<Reply>() {
                @Override
                public int compare(Reply l, Reply r) {
                    return l.created_at < r.created_at ? -1 : l.created_at == r.created_at ? 0 : 1;
                }
            });
        }
        save();
        if (listener != null) {
            if (received != null) {
                listener.onSendUserReply(sent);
            }
            listener.onReceiveDevReply(received);
        }
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (Reply reply : mReplies) {
                array.put(toJson(reply).put("type", reply.type).put("status", reply.status));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        FeedbackAgent.prefs(mContext).edit().putString("replies", array.toString()).apply();
    }

    private static JSONObject toJson(Reply reply) throws JSONException {
        return new JSONObject().put("reply_id", reply.reply_id).put("content", reply.content)
                .put("content_type", reply.content_type).put("created_at", reply.created_at);
    }

    private static Reply fromJson(JSONObject o, String type) {
        Reply reply = new Reply(o.optString("content"), o.optString("reply_id"), type,
                o.optLong("created_at", System.currentTimeMillis()));
        reply.content_type = o.optString("content_type", "text_reply");
        return reply;
    }

    private String readImage(String replyId) throws IOException {
        File file = new File(c.b(mContext, replyId));
        if (!file.isFile()) {
            return null;
        }
        return Base64.encodeToString(FeedbackAgent.readAll(new FileInputStream(file)), Base64.NO_WRAP);
    }

    private void writeImage(String replyId, String base64) {
        try {
            FileOutputStream out = new FileOutputStream(c.b(mContext, replyId));
            try {
                out.write(Base64.decode(base64, Base64.DEFAULT));
            } finally {
                out.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.w("Conversation", "developer picture not saved: " + e);
        }
    }
}
