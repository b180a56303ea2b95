/*
 * GET request for one channel's page of items. The id, page and info flag are sent as decimal or
 * "true"/"false" strings, with defaults 0, 0 and false when the setters are not called.
 */
package qsbk.app.ye.network;

import java.util.HashMap;
import java.util.Map;

public class ChannelDetailReqAction extends BaseReqAction {

    private long mChannelId = 0;//频道id
    private int mPage = 0;// 获取第几页数据
    private boolean mChannelInfoFlag = false;// 是否返回频道信息

    public ChannelDetailReqAction(String url) {
        super(url);
    }

    /**
     * 设置频道id
     *
     * @param id
     */
    public void setTagId(long id) {
        // The channel id is sent under the key "tag_id".
        mChannelId = id;
    }

    /**
     * 设置页号
     *
     * @param page
     */
    public void setPage(int page) {
        mPage = page;
    }

    /**
     * Sent as tag_info_flag, "true" or "false", asking the server to include channel information.
     */
    public void setChannelInfoFlag(boolean needInfo) {
        mChannelInfoFlag = needInfo;
    }

    @Override
    public Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("tag_id", "" + mChannelId);
        params.put("page", "" + mPage);
        params.put("tag_info_flag", Boolean.toString(mChannelInfoFlag));
        return params;
    }

}
