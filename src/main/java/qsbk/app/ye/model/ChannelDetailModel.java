/*
 * Loads a channel's detail one page at a time, building a fresh GET request for each call and
 * starting at page 0. After each network success the page advances and channel info is no longer
 * requested, so only the first successful call can ask for it.
 */
package qsbk.app.ye.model;

import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.Channel;
import qsbk.app.ye.model.bean.ChannelDetailValueObject;
import qsbk.app.ye.network.ChannelDetailReqAction;

public class ChannelDetailModel extends BaseModel<ChannelDetailValueObject> {

    private int mPage = 0;
    private long mChannelId;
    private boolean mNeedInfo;

    public ChannelDetailModel(long channelId, boolean needInfo) {
        super(new ChannelDetailValueObject());
        mChannelId = channelId;
        mNeedInfo = needInfo;

    }

    @Override
    public void dealData() {
        String url = "http://api.example/api/v1/tag/detail";
        ChannelDetailReqAction reqAction = new ChannelDetailReqAction(url);
        reqAction.setTagId(mChannelId);
        reqAction.setPage(mPage);
        reqAction.setChannelInfoFlag(mNeedInfo);
        reqAction.setAsGetMethod();
        dealFromNet(reqAction);

    }

    @Override
    public void doAfterNetSuccess(ChannelDetailValueObject value) {

        if (value != null && value.channelDetailResponse != null
                && value.channelDetailResponse.tag_info != null
                && value.channelDetailResponse.pic_list != null) {
            Channel tag_info = value.channelDetailResponse.tag_info;
            // Every article on the page gets 1 when the current user created the channel and 0
            // otherwise, so all pictures in one response share the same operator right.
            int operator_right = tag_info.isChannelCreator() ? 1 : 0;
            for (Article article : value.channelDetailResponse.pic_list) {
                article.operator_right = operator_right;
            }
        }
        // These two steps run even when the response lacks detail or lists, so an empty page still
        // moves the page forward.
        mPage++;
        mNeedInfo = false;

    }

}
