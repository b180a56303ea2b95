/*
 * A banner entry with its address, type, picture link and a topic id kept as text.
 */
package qsbk.app.ye.model.bean;

import java.io.Serializable;

public class Banner implements Serializable {
	public String addr;
	public String type;
	public String pic_url;
	public String tag_id; // 补充属性 话题ID
}
