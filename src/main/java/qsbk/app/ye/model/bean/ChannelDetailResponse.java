/*
 * A channel's info with a page of its articles and has_more initialized true.
 */
package qsbk.app.ye.model.bean;

import java.util.List;

public class ChannelDetailResponse extends BaseResponse {
    public Channel tag_info;
    public List<Article> pic_list;
    public boolean has_more = true;

}
