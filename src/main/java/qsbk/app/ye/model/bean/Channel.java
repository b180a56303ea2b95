/*
 * A channel (tag) with its author, counts, description, share info and sample articles.
 */
package qsbk.app.ye.model.bean;

import java.io.Serializable;
import java.util.List;

import qsbk.app.ye.util.PreferenceUtils;

public class Channel  implements Serializable {
    public User author;
    public int         count;
    public long        created_at;
    public String      description;
    public long        id;
    public String      name;
    public String      pic_url;
    public Share       share;
    public int         relation;
    public List<Article> pic_list;
    public int tag_type;
    public int         follow; // 频道关注数

    /**
     * Only a relation value of 1 counts as related.
     */
    public boolean isRelation(){
        return relation==1;
    }

    /**
     * Needs at least three sample articles, so two or fewer return false.
     */
    public boolean hasTagVideos() {
        return pic_list != null && pic_list.size() >= 3;
    }

    /**
     * Compares the stored user id with author.id, so author must be non-null.
     */
    public boolean isChannelCreator() {
    	if (PreferenceUtils.instance().getUserId() == author.id) {
    		return true;
		} else {
			return false;
		}
    }
}
