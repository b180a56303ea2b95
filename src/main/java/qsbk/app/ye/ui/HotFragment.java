/*
 * Shows the recommended feed, paging with both a timestamp cursor taken from the last loaded
 * article and the inherited page number mPage. A refresh resets the cursor to 0 and mPage to 1. A
 * load-more sends the last article's created_at with whatever value mPage holds, because this
 * class never increments mPage itself.
 */
package qsbk.app.ye.ui;

import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.network.ArticlesReqAction;
import qsbk.app.ye.network.HotArticleReqAction;
import qsbk.app.ye.ui.base.BaseArticleFragment;
import qsbk.app.ye.util.PreferenceUtils;

/**
 * 推荐
 */
public class HotFragment extends BaseArticleFragment{
    private long last = 0;

    @Override
    protected ArticlesReqAction obtainReqAction() {
        return new HotArticleReqAction("http://app.example/api/v1/feed/hot");
    }

    @Override
    protected boolean isFirstPage() {
        return last == 0;
    }

    @Override
    protected void buildRefreshParams() {
        last = 0;
        // Page 1 is paired with cursor 0 so that both parameters describe the first page.
        mPage = 1;
        ((HotArticleReqAction)req).setLast(last);
        ((HotArticleReqAction)req).setPage(mPage);
    }

    @Override
    protected void buildLoadMoreParams() {
        // Falls back to 0 when the list is empty, so isFirstPage then reports true.
        last = getLastArticleTimestamp();
        ((HotArticleReqAction)req).setLast(last);
        ((HotArticleReqAction)req).setPage(mPage);
    }

    private long getLastArticleTimestamp() {
        long timestamp = 0;
        if (mItems != null && mItems.size() > 0) {
            Article lastArticle = mItems.get(mItems.size()-1);
            if (lastArticle != null && lastArticle.created_at > 0) {
                timestamp = lastArticle.created_at;
            }
        }
        return timestamp;
    }

    @Override
    protected long getLocalCacheTime() {
        // Uses its own key, separate from the follow feed, so each tab tracks its last refresh
        // time independently.
        return PreferenceUtils.instance().getLong("lastRefreshHotTime", 0);
    }

    @Override
    protected void updateLocalCacheTime() {
        PreferenceUtils.instance().putLong("lastRefreshHotTime", System.currentTimeMillis());
    }

    @Override
    protected void setEmptyContent() {
        emptyView.setEmptyContent(HotFragment.this);
    }
}
