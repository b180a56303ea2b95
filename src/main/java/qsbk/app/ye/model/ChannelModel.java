/*
 * Loads channels together with their picture lists. For a channel request, it reads local cache
 * when the request asks for cache and data is cached; otherwise it uses the network. After a
 * network success, each article takes the operator right of its own channel. The first page of a
 * channel request is then written to the local cache. Requests of any other type always go to the
 * network and are never cached.
 */
package qsbk.app.ye.model;

import qsbk.app.ye.localization.ArticleLocalAction;
import qsbk.app.ye.localization.BaseLocalAction;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.Channel;
import qsbk.app.ye.model.bean.ChannelValueObject;
import qsbk.app.ye.network.BaseReqAction;
import qsbk.app.ye.network.ChannelReqAction;

public class ChannelModel extends BaseModel<ChannelValueObject> {
    private BaseReqAction reqAction;
    private ArticleLocalAction localAction;

    public ChannelModel(BaseReqAction req, ArticleLocalAction localAction) {
        super(new ChannelValueObject());
        this.reqAction = req;
        this.localAction = localAction;
    }

    @Override
    public void dealData() {
        if (isFromChannel()) {
            if (reqAction.isLoadCache() && reqAction != null
                    && localAction != null && localAction.isCached()) {
                // 查看缓存
                dealFromSDCard(localAction);
            } else {
                // 联网加载
                dealFromNet(reqAction);
            }
        } else {
            // 是其他页面，不支持本地缓存，直接联网刷新
            dealFromNet(reqAction);
        }
    }

    @Override
    public void doAfterNetSuccess(ChannelValueObject value) {

        super.doAfterNetSuccess(value);
        if (value != null && value.response != null) {
            if (value.response.tags != null) {
                for (Channel tag : value.response.tags) {
                    // This is 1 when the current user created this channel and 0 otherwise, so
                    // articles from different channels in one response can differ.
                    int operator_right = tag.isChannelCreator() ? 1 : 0;
                    if (tag.pic_list != null) {
                        for (Article article : tag.pic_list) {
                            article.operator_right = operator_right;
                        }
                    }
                }
            }
        }
        // 存储数据,并且只缓存首页
        if (localAction != null && isFromChannel()
                && ((ChannelReqAction) reqAction).isFirstPage()) {
            localAction.setAction(BaseLocalAction.ACTION_WRITE);
            localAction.setObject(value);
            dealFromSDCard(localAction);
        }

    }

    private boolean isFromChannel() {
        return reqAction instanceof ChannelReqAction;
    }
}
