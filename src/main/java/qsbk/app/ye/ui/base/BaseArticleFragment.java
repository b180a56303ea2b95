/*
 * Base for a paged article feed in a staggered grid: subclasses supply the request, the page
 * parameters, the cache-time bookkeeping and the empty message. All loading goes through one
 * ArticlesController built on mHandler with FLAG_ARTICLES, and its answers are handled in
 * getDataSuccessed and getDataFailed. On first load a cached first page, if any, is shown and then
 * a network refresh follows; refresh and load-more share the controller and are dropped while a
 * task runs. Results from the video detail screen are merged back into the list by article id.
 */
package qsbk.app.ye.ui.base;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.ArticlesController;
import qsbk.app.ye.localization.ArticleLocalAction;
import qsbk.app.ye.localization.BaseLocalAction;
import qsbk.app.ye.model.ArticlesModel;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.ArticlesValueObject;
import qsbk.app.ye.network.ArticlesReqAction;
import qsbk.app.ye.ui.MainActivity;
import qsbk.app.ye.ui.adapter.StaggeredAdapter;
import qsbk.app.ye.ui.widget.EmptyPlaceholderView;
import qsbk.app.ye.ui.widget.grid.StaggeredGridView;
import qsbk.app.ye.ui.widget.xlist.XSwipeRefreshLayout;

/**
 * Paged staggered feed of one main tab. The tab tag names the first-page cache file: a cached page
 * is shown first, then the network answer replaces it.
 */
public abstract class BaseArticleFragment extends BaseFragment implements MainActivity.OnTabClickListener,
        EmptyPlaceholderView.OnEmptyClickListener, SwipeRefreshLayout.OnRefreshListener,
        XSwipeRefreshLayout.OnLoadMoreListener {
    /**
     * Flag given to the controller; there is one task kind, so the handlers don't test it.
     */
    private static final int FLAG_ARTICLES = 1;

    protected ArticlesReqAction req;
    /**
     * Page number from the last answer with feeds, left for subclasses building load-more params.
     */
    protected int mPage = 1;
    protected List<Article> mItems = new ArrayList<Article>();
    protected EmptyPlaceholderView emptyView;
    protected XSwipeRefreshLayout mSwipeRefreshLayout;
    protected StaggeredAdapter mAdapter;

    private StaggeredGridView mListView;
    private ArticlesController controller;
    private ArticleLocalAction localReq;
    /**
     * Load-more starts off and is turned on only by an answer that has feeds and says there are
     * more.
     */
    private boolean mHasMore = false;

    protected abstract ArticlesReqAction obtainReqAction();

    protected abstract boolean isFirstPage();

    protected abstract void buildRefreshParams();

    protected abstract void buildLoadMoreParams();

    protected abstract long getLocalCacheTime();

    protected abstract void updateLocalCacheTime();

    protected abstract void setEmptyContent();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_article;
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayout = (XSwipeRefreshLayout) findViewById(R.id.refresher);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setOnLoadMoreListener(this);
        mSwipeRefreshLayout.setEnableLoadMore(mHasMore);
        mListView = (StaggeredGridView) findViewById(R.id.list);
        mListView.setSelector(R.color.transparent);
        emptyView = (EmptyPlaceholderView) findViewById(R.id.empty);
        emptyView.setEmptyContent(true);
        // The adapter branches on the tab tag.
        mAdapter = new StaggeredAdapter(getActivity(), getTag(), mItems);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void initData() {
        // The tab host recreates the view when the tab comes back; the request, the controller
        // and the loaded items are kept, so only an empty feed loads again.
        if (req == null) {
            req = obtainReqAction();
            localReq = new ArticleLocalAction(BaseLocalAction.ACTION_READ, getTag());
            controller = new ArticlesController(mHandler, FLAG_ARTICLES, new ArticlesModel(req, localReq));
        }
        if (mItems.isEmpty()) {
            loadData();
        }
    }

    protected void loadData() {
        // The cache is read first only when getLocalCacheTime is above 0 and the file exists;
        // otherwise the first load goes straight to the network.
        if (getLocalCacheTime() > 0 && localReq.isCached()) {
            // a network answer leaves the cache action on write
            localReq.setAction(BaseLocalAction.ACTION_READ);
            // Marks the task as a cache read, which getDataSuccessed and getDataFailed test to
            // chain a network refresh.
            req.setLoadCache(true);
            controller.execute();
        } else {
            forceRefresh();
        }
    }

    protected void forceRefresh() {
        // Posted so the spinner is set and the request started on the handler's thread after the
        // current work.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        });
    }

    @Override
    public void onRefresh() {
        // A refresh while a task runs is dropped, not queued.
        if (!controller.isTaskRunning()) {
            // Cleared on every network call so its answer is not taken for a cache read.
            req.setLoadCache(false);
            buildRefreshParams();
            controller.execute();
        }
    }

    @Override
    public void onLoadMore() {
        if (!controller.isTaskRunning()) {
            req.setLoadCache(false);
            buildLoadMoreParams();
            controller.execute();
        } else {
            // Load-more is refused while a task runs, so its spinner is stopped at once.
            mSwipeRefreshLayout.setLoading(false);
        }
    }

    @Override
    protected void getDataSuccessed(int flag, Object object) {
        super.getDataSuccessed(flag, object);
        boolean fromCache = req.isLoadCache();
        // A first-page answer replaces the list and later pages append; only a network first page
        // updates the cache time.
        if (isFirstPage()) {
            mItems.clear();
            mSwipeRefreshLayout.setRefreshing(false);
            if (!fromCache) {
                updateLocalCacheTime();
            }
        } else {
            mSwipeRefreshLayout.setLoading(false);
        }
        ArticlesValueObject avo = (ArticlesValueObject) object;
        if (avo != null && avo.hasFeeds()) {
            mItems.addAll(avo.getFeeds());
            mPage = avo.getPage();
        }
        // No answer or no feeds turns load-more off whatever the server says. Example: feeds with
        // hasMore true enable it; an empty page disables it and leaves mPage as it was.
        mHasMore = avo != null && avo.hasFeeds() && avo.hasMore();
        mSwipeRefreshLayout.setEnableLoadMore(mHasMore);
        // An empty list shows the subclass's empty message; otherwise the placeholder is hidden.
        if (mItems.isEmpty()) {
            setEmptyContent();
        } else {
            emptyView.hide();
        }
        mAdapter.notifyDataSetChanged();
        // the cached page is only shown until the network answers
        if (fromCache) {
            forceRefresh();
        }
    }

    @Override
    protected void getDataFailed(int flag, int errCode, String errMsg) {
        super.getDataFailed(flag, errCode, errMsg);
        mSwipeRefreshLayout.setRefreshing(false);
        mSwipeRefreshLayout.setLoading(false);
        // A failed cache read falls back to the network; a failed network call shows the error,
        // passing whether items are already loaded.
        if (req.isLoadCache()) {
            forceRefresh();
        } else {
            emptyView.setNetworkErrorContent(getActivity(), !mItems.isEmpty(), errCode, errMsg, R.id.realtabcontent, this);
        }
    }

    @Override
    public void onTabClick() {
        // Away from the top, a tap scrolls back to it; already at the top, the tap refreshes.
        if (mListView.getFirstVisiblePosition() > 0 || mListView.canScrollVertically(-1)) {
            mListView.setSelection(0);
        } else {
            forceRefresh();
        }
    }

    @Override
    public void onEmptyClick(View v) {
        forceRefresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the video detail screen that carry data are merged.
        if (MainActivity.REQUEST_CODE_VIDEO_DETAIL == requestCode && data != null) {
            Article article = (Article) data.getSerializableExtra("article");
            if (article != null) {
                // Counts, vote state and comments are copied to the item with the same id.
                for (Article item : mItems) {
                    if (item.id == article.id) {
                        item.vote_count = article.vote_count;
                        item.view_count = article.view_count;
                        item.voted = article.voted;
                        item.comment_count = article.comment_count;
                        item.forward_count = article.forward_count;
                        item.comments = article.comments;
                    }
                    // The follow state is copied to every item by the same author, not only the
                    // returned article.
                    if (item.author != null && article.author != null && item.author.id == article.author.id) {
                        item.author.is_follow = article.author.is_follow;
                    }
                }
            }
            // -1 means nothing was deleted; otherwise every item with that id is removed, and an
            // emptied list shows the empty message.
            long deleteArticleId = data.getLongExtra("deleteArticleId", -1);
            if (-1 != deleteArticleId) {
                Iterator<Article> iterator = mItems.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().id == deleteArticleId) {
                        iterator.remove();
                    }
                }
                if (mItems.isEmpty()) {
                    setEmptyContent();
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }
}
