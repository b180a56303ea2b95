/*
 * Shows one user's articles in a staggered grid nested inside the parent UserPageActivity's scroll
 * view, starting from items passed in the fragment arguments and paging further ones from the
 * server. newInstance packs the user, the items and hasMore into arguments; onCreate unpacks them,
 * initView sets the starting page and the load-more switch, and initData builds the request, model
 * and controller. Refresh, load-more and first visibility all run the same controller against the
 * shared req, and results merge into mItems in getDataSuccessed. onActivityResult patches or
 * removes items after a detail screen returns.
 */
package qsbk.app.ye.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.ArticlesController;
import qsbk.app.ye.model.ArticlesModel;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.ArticlesValueObject;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.network.UserArticleReqAction;
import qsbk.app.ye.ui.MainActivity;
import qsbk.app.ye.ui.adapter.StaggeredAdapter;
import qsbk.app.ye.ui.base.BaseFragment;
import qsbk.app.ye.ui.widget.EmptyPlaceholderView;
import qsbk.app.ye.ui.widget.xlist.XInnerStaggeredGridView;
import qsbk.app.ye.ui.widget.xlist.XStaggeredGridView;
import qsbk.app.ye.util.WindowUtils;

public class UserVideoFragment extends BaseFragment implements EmptyPlaceholderView.OnEmptyClickListener,SwipeRefreshLayout.OnRefreshListener,XStaggeredGridView.OnLoadMoreListener{
    /**
     * The same list instance is handed to the StaggeredAdapter, so every change to it must be
     * followed by notifyDataSetChanged to reach the grid.
     */
    private List<Article> mItems = new ArrayList<>();
    private boolean hasMore = true;
    private XInnerStaggeredGridView mListView;
    private UserPageActivity mParentActivity;
    private User mUser;
    /**
     * Page number sent with the next load-more; it is set to 2 when the arguments already supplied
     * the first page, and later taken from each server response.
     */
    private int mPage = 1;
    private EmptyPlaceholderView emptyView;
    protected UserArticleReqAction req;
    private ArticlesController controller;
    private ArticlesModel model;

    private StaggeredAdapter mAdapter;

    public static Fragment newInstance(User user, ArrayList<Article> items, boolean hasMore){
        UserVideoFragment fragment = new UserVideoFragment();
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        args.putSerializable("items", items);
        args.putBoolean("hasMore", hasMore);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null){
            mUser = (User) bundle.getSerializable("user");
            ArrayList<Article> items = (ArrayList<Article>) bundle.getSerializable("items");
            if (items != null){
                mItems.addAll(items);
            }
            hasMore = bundle.getBoolean("hasMore", true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a UserPageActivity; any other activity makes this cast throw
        // ClassCastException.
        mParentActivity = (UserPageActivity)activity;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_video;
    }

    @Override
    protected void initView() {
        mListView = (XInnerStaggeredGridView)findViewById(R.id.list);
        mListView.setParentScrollView(mParentActivity.getScrollView());
        mListView.setOnLoadMoreListener(this);
        mListView.setSelector(R.color.transparent);
        emptyView = (EmptyPlaceholderView)findViewById(R.id.empty);
        emptyView.setEmptyContent(mItems != null && mItems.size() > 0, R.drawable.ic_empty_user_page, R.string.empty, null);
        emptyView.setMarginTop(WindowUtils.dp2Px(77));
        // Preloaded items count as page 1 already fetched, so the next load-more asks for page 2;
        // with no items, load-more stays off until a fetch succeeds.
        if (mItems != null && mItems.size() > 0){
            mListView.setEnableLoadMore(hasMore);
            mPage = 2;
        }else {
            mListView.setEnableLoadMore(false);
            mPage = 1;
        }
    }

    @Override
    protected void initData() {
        mAdapter = new StaggeredAdapter(getActivity(),"user_video",mItems);
        mListView.setAdapter(mAdapter);

        // mUser comes only from the arguments, so a fragment created without a user fails here
        // with a NullPointerException.
        String url = String.format("http://videos.example/api/v1/user/%1$s/pic", mUser.id);
        req = new UserArticleReqAction(url);
        // Last id 0 is the same value onRefresh sets when asking for the first page.
        req.setLast(0);
        model = new ArticlesModel(req, null);
        // The controller posts its results to mHandler, which leads to getDataSuccessed or
        // getDataFailed.
        controller = new ArticlesController(mHandler, 100, model);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A fetch starts only when the page becomes visible with nothing loaded, so items supplied
        // through the arguments are not fetched again.
        if (isVisibleToUser && mItems.size() == 0){
            forceRefresh();
        }
    }

    private void forceRefresh() {
        // The fetch runs 200 ms later on mHandler rather than immediately.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                controller.execute();
            }
        }, 200);
    }

    @Override
    public void onRefresh() {
        // Resetting to page 1 with last id 0 makes req report the first page, so the success
        // handler clears the old list before merging.
        req.setLast(0);
        req.setPage(1);
        controller.execute();
    }

    @Override
    public void onLoadMore() {
        // The cursor is the last shown article's id plus the stored page, e.g. last id 512 and
        // mPage 2 asks for page 2 after article 512.
        long lastId = getLastArticleId();
        req.setLast(lastId);
        req.setPage(mPage);
        controller.execute();
    }

    @Override
    protected void getDataSuccessed(int flag, Object object) {
        super.getDataSuccessed(flag, object);
        mParentActivity.hideLoading();
        // Only a first-page response replaces the list; later pages append to it.
        if (req.isFirstPage()) {
            mItems.clear();
            mListView.setLoading(false);
        } else {
            mListView.setLoading(false);
        }
        ArticlesValueObject avo = (ArticlesValueObject) object;
        if (avo != null) {
            mPage = avo.getPage();
        }

        if (avo != null && avo.hasFeeds()) {
            List<Article> feeds = avo.getFeeds();
            for (Article article : feeds) {
                // Skips articles already present, as judged by Article.equals, so overlapping
                // pages do not show an article twice.
                if (!mItems.contains(article)){
                    mItems.add(article);
                }
            }
            mListView.setEnableLoadMore(avo.hasMore());
        } else {
            mListView.setEnableLoadMore(false);
        }
        emptyView.setEmptyContent(mItems.size() > 0, R.drawable.ic_empty_user_page, R.string.empty, null);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void getDataFailed(int flag, int errorCode, String errMsg) {
        super.getDataFailed(flag, errMsg);
        mParentActivity.hideLoading();
        // The error view is told whether items are already on screen.
        emptyView.setNetworkErrorContent(getActivity(), !mItems.isEmpty(), errorCode, errMsg, 0, null);
        if (req.isFirstPage()) {
            mListView.setLoading(false);
        } else {
            mListView.setLoading(false);
        }
    }

    /**
     * Returns 0 when the list is empty, the last item is null or its id is not positive, the same
     * cursor a fresh load uses.
     */
    private long getLastArticleId() {
        if (mItems != null && mItems.size() > 0){
            Article article = mItems.get(mItems.size() - 1);
            if (article != null && article.id > 0){
                return  article.id;
            }
        }
        return 0;
    }

    @Override
    public void onEmptyClick(View v) {
        // When the parent still needs to reload the user's data it refreshes everything; otherwise
        // only this list is fetched again behind the parent's loading indicator.
        if (mParentActivity.mRefreshUserDataRequired){
            mParentActivity.forceRefresh();
        } else {
            mParentActivity.showLoading();
            forceRefresh();
        }
    }

    public void refreshAttentionRelation(boolean isFollow){
        for (Article item : mItems){
            // Assumes every article has a non-null author.
            item.author.is_follow = isFollow;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (MainActivity.REQUEST_CODE_VIDEO_DETAIL == requestCode && data != null){
            Article article = (Article) data.getSerializableExtra("article");
            if (article != null){
                for (Article item : mItems){
                    // The matching article copies its counts, vote state and comments from the
                    // returned one; every item, matched or not, takes the returned author's follow
                    // flag.
                    if (item.id == article.id){
                        item.vote_count = article.vote_count;
                        item.view_count = article.view_count;
                        item.voted = article.voted;
                        item.comment_count = article.comment_count;
                        item.forward_count = article.forward_count;
                        item.comments = article.comments;
                        item.author.is_follow = article.author.is_follow;
                        mAdapter.notifyDataSetChanged();
                    }else {
                        item.author.is_follow = article.author.is_follow;
                    }
                }
            }
            // -1 means the detail screen reported no deletion.
            long deleteArticleId = data.getLongExtra("deleteArticleId", -1);
            if (-1 != deleteArticleId){
                Iterator<Article> articleIterator = mItems.iterator();
                while (articleIterator.hasNext()){
                    Article item = articleIterator.next();
                    if (item.id == deleteArticleId){
                        // Removing through the list rather than the iterator is only valid because
                        // the loop breaks right away; iterating on would throw
                        // ConcurrentModificationException.
                        mItems.remove(item);
                        break;
                    }
                }
                mAdapter.notifyDataSetChanged();
                // An emptied list also turns off load-more, since there is no last id to continue
                // from.
                mListView.setEnableLoadMore(mItems.size() > 0);
                emptyView.setEmptyContent(mItems.size() > 0, R.drawable.ic_empty_user_page, R.string.empty, null);
            }
        }
    }
}
