/*
 * One notification entry about a picture or comment, with its texts, counts, the acting users and
 * a read flag that starts false.
 */
package qsbk.app.ye.model.bean;

import java.io.Serializable;
import java.util.List;

public class Message implements Serializable {

	public String type;
	public long pic_id;
	public long comment_id; // 评论ID
	public String icon;
	public String origin_content;
	public String reply_content;
	public long created_at;
	public int author_count;
	public int incr_count;
	public List<User> author;
	public boolean read_status = false;

}
