/*
 * Shows a scrollable list of users that the user in the launching intent follows or is followed
 * by, picked by the intent's "from" extra, and opens a user's page when a row is tapped. initView
 * reads the extras and wires the views, and initData builds the page request, model and
 * controller. A delayed refresh then drives controller.execute(). The getDataSuccessed and
 * getDataFailed callbacks fold each result into mItems and stop the matching spinner. mItems is
 * shared with the adapter, so it is changed in place and then followed by notifyDataSetChanged.
 */
package qsbk.app.ye.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.UserListController;
import qsbk.app.ye.model.UserListModel;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.model.bean.UserListValueObject;
import qsbk.app.ye.network.UserListReqAction;
import qsbk.app.ye.ui.adapter.UserListAdapter;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.ui.widget.EmptyPlaceholderView;
import qsbk.app.ye.ui.widget.xlist.XSwipeRefreshListLayout;
import qsbk.app.ye.util.UiHelper;

public class UserListActivity extends BaseActivity implements EmptyPlaceholderView.OnEmptyClickListener,
        SwipeRefreshLayout.OnRefreshListener, XSwipeRefreshListLayout.OnLoadMoreListener {

    protected UserListController controller;
    protected UserListModel model;
    protected UserListReqAction req;

    /**
     * Backing list handed to UserListAdapter; it is cleared and refilled in place rather than
     * replaced, so the adapter keeps seeing the same instance.
     */
    protected List<User> mItems = new ArrayList<User>();
    protected UserListAdapter mAdapter;

    protected XSwipeRefreshListLayout mSwipeRefreshLayout;
    protected ListView mListView;
    protected EmptyPlaceholderView emptyView;

    protected User mUser;
    protected String mFrom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forceRefresh();
    }

    /**
     * Posting with a 100 ms delay runs the refresh after onCreate has returned, so
     * mSwipeRefreshLayout and req must already be set by then; the spinner is turned on by hand
     * because a programmatic onRefresh call does not show it.
     */
    private void forceRefresh() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        }, 100);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_list;
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            // mUser is later dereferenced unguarded by obtainTitle and initData, so callers are
            // expected to pass a "user" extra.
            mUser = (User) intent.getSerializableExtra("user");
            mFrom = intent.getStringExtra("from");
        }
        setTitle(obtainTitle());
        setUp();

        mSwipeRefreshLayout = (XSwipeRefreshListLayout) findViewById(R.id.refresher);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setOnLoadMoreListener(this);
        // Load-more starts disabled here; later results only report whether more pages exist
        // through setHasMore.
        mSwipeRefreshLayout.setEnableLoadMore(false);

        mListView = (ListView) findViewById(R.id.list);
        mSwipeRefreshLayout.setListView(mListView);

        mListView.setSelector(R.color.transparent);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User user = (User) parent.getItemAtPosition(position);
                UiHelper.toUserPage(UserListActivity.this, user);
            }
        });

        emptyView = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    /**
     * Picks one of six titles from three choices: whether mUser is the current user, and if not
     * whether isMan() is true, then follow versus followed list. For example, another user who is
     * not a man, opened with "from" = "followList", gets user_her_follow_list.
     */
    private String obtainTitle() {
        int titleResId = 0;
        if (mUser.isMe()) {
            if (isFollowList()) {
                titleResId = R.string.user_my_follow_list;
            } else {
                titleResId = R.string.user_my_followed_list;
            }
        } else {
            if (mUser.isMan()) {
                if (isFollowList()) {
                    titleResId = R.string.user_his_follow_list;
                } else {
                    titleResId = R.string.user_his_followed_list;
                }
            } else {
                if (isFollowList()) {
                    titleResId = R.string.user_her_follow_list;
                } else {
                    titleResId = R.string.user_her_followed_list;
                }
            }
        }

        return getString(titleResId);
    }

    @Override
    protected void initData() {
        mAdapter = new UserListAdapter(this, mItems);
        mListView.setAdapter(mAdapter);

        String url = isFollowList() ? "http://api.example/api/v1/user/%1$s/followlist"
                : "http://api.example/api/v1/user/%1$s/followedlist";
        // Fills the user id into the path, so id 42 on a follow list gives .../user/42/followlist.
        url = String.format(url, mUser.id);
        req = new UserListReqAction(url);
        req.setPage(1);
        model = new UserListModel(req);
        controller = new UserListController(mHandler, 100, model);
    }

    private boolean isFollowList() {
        // Compared case-insensitively, so "FOLLOWLIST" also selects the follow list; any other
        // value, or null, selects the followed list.
        return "followList".equalsIgnoreCase(mFrom);
    }

    @Override
    public void onRefresh() {
        mListView.setSelection(0);
        // Resetting to page 1 makes isFirstPage true in the callbacks, which is what clears mItems
        // before the new rows are added.
        req.setPage(1);
        controller.execute();
    }

    @Override
    public void onLoadMore() {
        req.setPageAutoIncrement();
        controller.execute();
    }

    @Override
    protected void getDataSuccessed(int flag, Object object) {
        super.getDataSuccessed(flag, object);

        // The page number decides both whether old rows are dropped and which indicator to stop:
        // the pull-to-refresh spinner or the load-more footer.
        if (req.isFirstPage()) {
            mItems.clear();
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            mSwipeRefreshLayout.setLoading(false);
        }

        UserListValueObject tvo = (UserListValueObject) object;
        if (tvo != null && tvo.hasUsers()) {
            mItems.addAll(tvo.getUsers());

            mSwipeRefreshLayout.setHasMore(tvo.hasMore());
        } else {
            // A null result or an empty user list ends paging, so no further load-more is offered.
            mSwipeRefreshLayout.setHasMore(false);
        }

        // The first argument is true when rows exist, so the placeholder is told whether it sits
        // over content.
        emptyView.setEmptyContent(!mItems.isEmpty(), null);

        mAdapter.notifyDataSetChanged();
        if (req.isFirstPage()) {
            mListView.setSelection(0);
        }
    }

    @Override
    protected void getDataFailed(int flag, int errorCode, String errMsg) {
        super.getDataFailed(flag, errMsg);

        // The error placeholder is told whether rows are already shown, so an error on a later
        // page can be handled differently from an empty list.
        emptyView.setNetworkErrorContent(getActivity(), !mItems.isEmpty(), errorCode, errMsg, R.id.fl_root, null);

        if (req.isFirstPage()) {
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            mSwipeRefreshLayout.setLoading(false);
        }
    }

    /**
     * Returns the id of the last loaded user when it is positive, otherwise 0, for example with an
     * empty list or a null last entry.
     */
    private long getLastUserId() {
        long lastId = 0;
        if (mItems != null && mItems.size() > 0) {
            User user = mItems.get(mItems.size() - 1);
            if (user != null && user.id > 0) {
                lastId = user.id;
            }
        }

        return lastId;
    }

    @Override
    public void onEmptyClick(View v) {
        forceRefresh();
    }
}
