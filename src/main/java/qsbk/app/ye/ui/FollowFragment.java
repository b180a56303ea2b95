/*
 * Shows the feed of followed users, but only while the user is logged in. When logged out,
 * loading, refreshing and tab clicks clear the list, disable pull-to-refresh and load-more and
 * show a login-required empty view, and a tab click also opens the login screen. Paging uses the
 * created_at time of the last loaded article as a cursor: a refresh sends 0, and a load-more sends
 * the last article's time.
 */
package qsbk.app.ye.ui;

import com.cytatro.statsdk.StatSDK;

import qsbk.app.ye.R;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.network.ArticlesReqAction;
import qsbk.app.ye.network.HotArticleReqAction;
import qsbk.app.ye.ui.base.BaseArticleFragment;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.UiHelper;

/**
 * 关注
 */
public class FollowFragment extends BaseArticleFragment{
    /**
     * Paging cursor sent with each request; 0 marks the first page.
     */
    private long last = 0;

    @Override
    protected ArticlesReqAction obtainReqAction() {
        return new HotArticleReqAction("http://app.example/api/v1/feed/follow");
    }

    @Override
    protected void loadData() {
        // When logged out, forceRefresh takes its logged-out branch, so no request is made and the
        // list is emptied.
        if (PreferenceUtils.instance().isLogin()) {
            super.loadData();
        } else {
            forceRefresh();
        }
    }

    @Override
    protected boolean isFirstPage() {
        // Also true after a load-more that found no usable timestamp, for example an empty list or
        // a last article whose created_at is 0.
        return last == 0;
    }

    @Override
    protected void buildRefreshParams() {
        last = 0;
        ((HotArticleReqAction)req).setLast(last);
    }

    @Override
    protected void buildLoadMoreParams() {
        // If the last loaded article has created_at 1500, the request is sent with last 1500.
        last = getLastArticleTimestamp();
        ((HotArticleReqAction)req).setLast(last);
    }

    private long getLastArticleTimestamp() {
        long timestamp = 0;
        // Returns 0 for a null or empty list and for a last article that is null or has no
        // positive created_at.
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
        // Returns 0 if this feed has never been refreshed.
        return PreferenceUtils.instance().getLong("lastRefreshFollowTime", 0);
    }

    @Override
    protected void updateLocalCacheTime() {
        PreferenceUtils.instance().putLong("lastRefreshFollowTime", System.currentTimeMillis());
    }

    @Override
    public void onTabClick() {
        if (PreferenceUtils.instance().isLogin()){
            mSwipeRefreshLayout.setEnabled(true);
            super.onTabClick();
        }else{
            // Clears before disabling the layout, so the list never keeps stale items behind the
            // login screen.
            clearData();
            mSwipeRefreshLayout.setEnabled(false);
            mSwipeRefreshLayout.setEnableLoadMore(false);
            UiHelper.toLogin(getActivity(), MainActivity.REQUEST_CODE_LOGIN);
            StatSDK.onEvent(getActivity(), "follow_click_to_login", "");
        }
    }

    @Override
    protected void forceRefresh() {
        if (PreferenceUtils.instance().isLogin()){
            mSwipeRefreshLayout.setEnabled(true);
            super.forceRefresh();
        }else{
            mSwipeRefreshLayout.setEnabled(false);
            clearData();
        }
    }

    /**
     * Shows the login-required empty content and disables load-more, and notifies the adapter only
     * when there were items to remove.
     */
    public void clearData() {
        //移除数据，显示空界面
        emptyView.setEmptyContent(R.drawable.ic_empty_follow, R.string.follow_empty_without);
        mSwipeRefreshLayout.setEnableLoadMore(false);
        if (mItems != null && mItems.size() >0) {
            mItems.clear();
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void setEmptyContent() {
        // Empty content for a logged-in user whose feed returned nothing.
        emptyView.setEmptyContent(R.drawable.ic_empty_follow, R.string.follow_empty, null);
    }

}
