/*
 * Loads the articles stored under the "localFavorite" key into a staggered grid and lets the user
 * pick some of them and delete them. The read controller built in initData is first run 200 ms
 * after the window attaches, and again on refresh or load-more. Every result comes back through
 * mHandler and is routed by flag into getDataSuccessed or getDataFailed. Tapping the action text
 * enters edit mode, where taps on items toggle them in mChoosedItems instead of opening playback.
 * Delete writes the unpicked articles back under the same key and only trims mItems once that
 * write succeeds.
 */
package qsbk.app.ye.ui.more;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.LocalFavoriteController;
import qsbk.app.ye.localization.ArticleLocalAction;
import qsbk.app.ye.model.LocalFavoriteModel;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.ArticlesResponse;
import qsbk.app.ye.model.bean.ArticlesValueObject;
import qsbk.app.ye.ui.adapter.LocalFavoriteAdapter;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.ui.widget.EmptyPlaceholderView;
import qsbk.app.ye.ui.widget.grid.StaggeredGridView;
import qsbk.app.ye.ui.widget.xlist.XSwipeRefreshLayout;
import qsbk.app.ye.util.ToastUtil;

/**
 * 本地收藏页
 */
public class LocalFavoriteActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, XSwipeRefreshLayout.OnLoadMoreListener {

    private StaggeredGridView mListView;
    protected XSwipeRefreshLayout mSwipeRefreshLayout;
    private LocalFavoriteAdapter mAdapter;
    /**
     * This instance is handed to the adapter in initData, and the class only clears and refills it
     * before calling notifyDataSetChanged; it is never reassigned.
     */
    private List<Article> mItems = new ArrayList<Article>();
    /**
     * Membership is tested with List.contains, so matching depends on Article.equals.
     */
    private List<Article> mChoosedItems = new ArrayList<Article>();//已选中待删除的数据
    private EmptyPlaceholderView emptyView;

    private ImageView ivUp;
    private TextView tvEdit;

    /**
     * Result flags tell getDataSuccessed and getDataFailed which request a handler message belongs
     * to: 0 for the read, 1 for the delete write.
     */
    private static final int FLAG_READ_LOCAL_FAVORITE = 0;
    protected ArticleLocalAction req;
    private LocalFavoriteModel model;
    private LocalFavoriteController controller;

    private static final int FLAG_SAVE_LOCAL_FAVORITE = 1;

    /**
     * Set only by tapping the action text; restoreToNormal is the single place that clears it.
     */
    private boolean edit = false;//是否是编辑状态

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_local_favorite;
    }

    @Override
    protected void initView() {
        setTitle(getString(R.string.local_favorite));
        ivUp = (ImageView) findViewById(R.id.iv_up);
        tvEdit = (TextView) findViewById(R.id.tv_action);
        mSwipeRefreshLayout = (XSwipeRefreshLayout) findViewById(R.id.refresher);
        // With the layout disabled the user cannot pull to refresh, so loads only start from code,
        // as in onAttachedToWindow.
        mSwipeRefreshLayout.setEnabled(false);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setOnLoadMoreListener(this);
        mListView = (StaggeredGridView) findViewById(R.id.list);
        mListView.setSelector(R.color.transparent);
        View headerView = View.inflate(this, R.layout.item_local_favorite_header, null);
        mListView.addHeaderView(headerView);
        emptyView = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    @Override
    protected void initData() {
        ivUp.setOnClickListener(this);
        tvEdit.setOnClickListener(this);
        tvEdit.setText(R.string.local_favorite_edit);

        mAdapter = new LocalFavoriteAdapter(getActivity(), mItems);
        mListView.setAdapter(mAdapter);

        // The delete path in onClick writes under the same "localFavorite" key, so a later read
        // returns the trimmed list.
        req = new ArticleLocalAction(ArticleLocalAction.ACTION_READ, "localFavorite");
        model = new LocalFavoriteModel(req);
        // This one read controller is reused by onRefresh and onLoadMore.
        controller = new LocalFavoriteController(mHandler, FLAG_READ_LOCAL_FAVORITE, model);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After a 200 ms delay the spinner is shown and the first read runs through the same path
        // a manual refresh takes.
        mHandler.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     mSwipeRefreshLayout.setRefreshing(true);
                                     onRefresh();
                                 }
                             }
                , 200);
    }

    @Override
    public void onRefresh() {
        controller.execute();
    }

    @Override
    public void onLoadMore() {
        // Load-more does not page: it re-runs the full read, and getDataSuccessed replaces the
        // whole list.
        controller.execute();
    }

    @Override
    protected void getDataSuccessed(int flag, Object object) {
        super.getDataSuccessed(flag, object);
        switch (flag) {
            case FLAG_READ_LOCAL_FAVORITE:
                // Clearing first keeps repeated reads from duplicating entries.
                mItems.clear();
                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayout.setLoading(false);

                ArticlesValueObject avo = (ArticlesValueObject) object;
                // A null result or one without feeds leaves the list empty, which leads to the
                // empty placeholder.
                if (avo != null && avo.hasFeeds()) {
                    mItems.addAll(avo.getFeeds());
                }
                emptyView.setEmptyContent(!mItems.isEmpty(), R.drawable.ic_empty_local_favorite, R.string.local_favorite_empty);
                mAdapter.notifyDataSetChanged();
                break;
            case FLAG_SAVE_LOCAL_FAVORITE:
                // This mirrors the filter used when the write was sent: with 5 items and 2 picked,
                // the 3 unpicked ones stay. The picks are still intact at this point because
                // mChoosedItems is only cleared below.
                List<Article> list = new ArrayList<Article>();
                for (int i = 0; i < mItems.size(); i++) {
                    if (!isChoosed(mItems.get(i))) {
                        list.add(mItems.get(i));
                    }
                }
                mItems.clear();
                mItems.addAll(list);
                emptyView.setEmptyContent(!mItems.isEmpty(), R.drawable.ic_empty_local_favorite, R.string.local_favorite_empty);
                mChoosedItems.clear();
                restoreToNormal();
                ToastUtil.Short(R.string.local_favorite_delete_success);
                break;
        }
        // Runs for every flag, so the edit action always follows the current list size.
        setEditBtnVisibility();
    }

    private void setEditBtnVisibility() {
        // INVISIBLE keeps the view's space in the title bar, whereas GONE would shift the layout.
        tvEdit.setVisibility(mItems.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void getDataFailed(int flag, String errMsg) {
        super.getDataFailed(flag, errMsg);
        switch (flag) {
            case FLAG_READ_LOCAL_FAVORITE:
                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayout.setLoading(false);
                // On a failed read, mItems keeps whatever an earlier read loaded.
                emptyView.setEmptyContent(!mItems.isEmpty(), R.drawable.ic_empty_local_favorite, R.string.local_favorite_empty);
                break;
            case FLAG_SAVE_LOCAL_FAVORITE:
                // On a failed delete, edit mode and the selection stay as they were, so tapping
                // delete again resends the same list.
                ToastUtil.Short(R.string.local_favorite_delete_failed);
                break;
        }
        setEditBtnVisibility();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_up:
                // In edit mode the up button acts as cancel and drops the selection instead of
                // closing the screen.
                if (!edit) {
                    finish();
                } else {
                    restoreToNormal();
                }
                break;
            case R.id.tv_action:
                if (!edit) {
                    edit = true;
                    ivUp.setImageResource(R.drawable.ic_local_favorite_close_selector);
                    tvEdit.setText(R.string.local_favorite_delete);
                    tvEdit.setTextColor(getResources().getColor(R.color.red));
                    // Redraws the items so they reflect the edit state through isEdit and
                    // isChoosed.
                    mAdapter.notifyDataSetChanged();
                } else {
                    //点击删除按钮，如果没有已选，直接回复到未编辑模式
                    int chooseItemSize = mChoosedItems.size();
                    // With nothing picked, the delete tap simply leaves edit mode.
                    if (chooseItemSize > 0) {
                        //有数据需要删除
                        List<Article> list = new ArrayList<Article>();
                        for (int i = 0; i < mItems.size(); i++) {
                            if (!isChoosed(mItems.get(i))) {
                                //需要存储的
                                list.add(mItems.get(i));
                            }
                        }
                        // The object has the same shape as a read result, so the stored data keeps
                        // one format.
                        ArticlesValueObject value = new ArticlesValueObject();
                        value.response = new ArticlesResponse();
                        value.response.feeds = new ArrayList<Article>();
                        value.response.feeds.addAll(list);

                        // A fresh action, model and controller are built for each delete. The
                        // reply arrives tagged FLAG_SAVE_LOCAL_FAVORITE, and mItems is left
                        // untouched until then.
                        ArticleLocalAction localAction = new ArticleLocalAction(ArticleLocalAction.ACTION_WRITE, "localFavorite");
                        localAction.setObject(value);
                        LocalFavoriteModel model = new LocalFavoriteModel(localAction);
                        LocalFavoriteController controller = new LocalFavoriteController(mHandler, FLAG_SAVE_LOCAL_FAVORITE, model);
                        controller.execute();
                    } else {
                        restoreToNormal();
                    }
                }
                break;
        }
    }

    /**
     * Resets the mode, the selection, the icon and the label together, then redraws the items.
     */
    protected void restoreToNormal() {
        edit = false;
        mChoosedItems.clear();
        ivUp.setImageResource(R.drawable.back_selector);
        tvEdit.setText(R.string.local_favorite_edit);
        tvEdit.setTextColor(getResources().getColor(R.color.deep_gray));
        mAdapter.notifyDataSetChanged();
    }

    public boolean isEdit() {
        return edit;
    }

    /**
     * In edit mode a tap toggles the article's selection and relabels the button with the count;
     * with 3 picked it reads the delete text followed by "(3)", and with none picked it shows the
     * plain text. Outside edit mode it opens playback.
     */
    public void toVideoDetail(Article article) {
        if (isEdit()) {
            if (isChoosed(article)) {
                mChoosedItems.remove(article);
            } else {
                mChoosedItems.add(article);
            }
            String text = getString(R.string.local_favorite_delete);
            if (mChoosedItems.size() > 0) {
                text += "(" + mChoosedItems.size() + ")";
            }
            tvEdit.setText(text);
            mAdapter.notifyDataSetChanged();
        } else {
            Intent intent = new Intent(this, LocalVideoPlayActivity.class);
            // The key "article" must match the one LocalVideoPlayActivity reads with
            // getSerializableExtra.
            intent.putExtra("article", article);
            startActivity(intent);
        }
    }

    public boolean isChoosed(Article article) {
        return mChoosedItems.contains(article);
    }
}
