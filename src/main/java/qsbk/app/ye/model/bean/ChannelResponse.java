/*
 * A page of channels with banners, a paging cursor and comma-joined words.
 */
package qsbk.app.ye.model.bean;

import android.text.TextUtils;

import java.util.List;

public class ChannelResponse extends BaseResponse {
	public List<Channel> tags;
    public List<Banner> banner;
    public boolean has_more = true;
    public long last;
    public String participles;//分词，可以通过逗号","分割成词语

    /**
     * Null or empty text gives null. "a,b" gives two words, and trailing commas add no empty
     * entries.
     */
    public String[] getParticiples() {
    	return TextUtils.isEmpty(participles)? null:participles.split(",");
    }
}
