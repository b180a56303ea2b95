/*
 * One comment: author, time, id, text, the picture it belongs to and the user replied to.
 */
package qsbk.app.ye.model.bean;

import java.io.Serializable;

public class Comment implements Serializable {

    public User   author;
    public long   created_at;
    public long   id;
    public String content;
    public int    pic_id;
    public User   reply_to;
}
