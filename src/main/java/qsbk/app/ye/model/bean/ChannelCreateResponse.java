/*
 * Reply to creating a channel, holding the new id and its picture link.
 */
package qsbk.app.ye.model.bean;

public class ChannelCreateResponse extends BaseResponse {
	public long id;
	public String pic_url;
}
