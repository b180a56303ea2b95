// Stand-in for UMeng feedback's Reply: one message of the feedback conversation. type is "user_reply" or
// "dev_reply"; content_type "text_reply" or "image_reply" (the picture is the file util.c.b names for
// reply_id); status of a user reply "not_sent", "sending" or "sent".
package com.umeng.fb.model;

public class Reply {
    public String content;
    public String reply_id;
    public String type;
    public String content_type = "text_reply";
    public String status;
    public long created_at;

    public Reply(String content, String replyId, String type, long createdAt) {
        this.content = content;
        this.reply_id = replyId;
        this.type = type;
        this.created_at = createdAt;
    }
}
