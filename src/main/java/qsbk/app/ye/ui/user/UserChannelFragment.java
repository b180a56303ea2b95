/*
 * Shows a user's channels in a swipe-refresh list with load-more paging. initData builds a request
 * keyed by the user's id and hands it to a ChannelModel and a ChannelController that reports back
 * through mHandler. onRefresh asks again from lastId 0, and onLoadMore passes the id of the last
 * item shown. Results come back through getDataSuccessed or getDataFailed, which clear the list on
 * the first page, append new channels, turn load-more on or off from hasMore, and show the empty
 * or error placeholder. mItems is the same list the adapter displays.
 */
package qsbk.app.ye.ui.user;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.ChannelController;
import qsbk.app.ye.model.ChannelModel;
import qsbk.app.ye.model.bean.Channel;
import qsbk.app.ye.model.bean.ChannelValueObject;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.network.UserChannelReqAction;
import qsbk.app.ye.ui.adapter.ChannelAdapter;
import qsbk.app.ye.ui.base.BaseFragment;
import qsbk.app.ye.ui.widget.EmptyPlaceholderView;
import qsbk.app.ye.ui.widget.xlist.XSwipeRefreshLayout;
import qsbk.app.ye.util.UiHelper;

public class UserChannelFragment extends BaseFragment implements EmptyPlaceholderView.OnEmptyClickListener,
        SwipeRefreshLayout.OnRefreshListener, XSwipeRefreshLayout.OnLoadMoreListener {

    protected UserPageActivity mParentActivity;
    protected User mUser;

    protected XSwipeRefreshLayout mSwipeRefreshLayout;
    protected EmptyPlaceholderView emptyView;
    protected ListView mListView;

    protected ChannelAdapter mAdapter;
    /**
     * The adapter holds this exact list, so it is changed in place and never reassigned;
     * notifyDataSetChanged then redraws it.
     */
    protected List<Channel> mItems = new ArrayList<Channel>();

    protected UserChannelReqAction req;
    protected ChannelController controller;
    protected ChannelModel model;

    public static Fragment newInstance(User user) {
        UserChannelFragment f = new UserChannelFragment();
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mUser may end up null here, but initData reads mUser.id, so the user argument is
        // required.
        mUser = getArguments() != null ? (User) getArguments().getSerializable("user") : null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This class never sets mParentActivity itself; a subclass that sets it before calling
        // super skips this automatic refresh.
        if (mParentActivity == null) {
            forceRefresh();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_channel;
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayout = (XSwipeRefreshLayout) findViewById(R.id.refresher);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setOnLoadMoreListener(this);
        // Load-more starts off and is turned on only when a response reports hasMore.
        mSwipeRefreshLayout.setEnableLoadMore(false);

        mListView = (ListView) findViewById(R.id.list);
        mListView.setSelector(R.color.transparent);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Channel channel = (Channel) parent.getAdapter().getItem(position);
                UiHelper.toChannelDetail(getActivity(), channel);
            }
        });

        emptyView = (EmptyPlaceholderView) findViewById(R.id.empty);

        mAdapter = new ChannelAdapter(getActivity(), mItems);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void initData() {
        req = new UserChannelReqAction();
        // Starts from lastId 0, the same value onRefresh uses to ask for the first page.
        req.setLastId(0l);
        req.setUserId(mUser.id);

        model = new ChannelModel(req, null);
        controller = new ChannelController(mHandler, 100, model);
    }

    @Override
    public void onRefresh() {
        req.setLastId(0l);
        controller.execute();
    }

    @Override
    public void onLoadMore() {
        // For example, if the last shown channel has id 57 the request continues after 57; an
        // empty list or a last id of 0 or less gives 0, which repeats the first page.
        long lastId = getLastChannelId();
        req.setLastId(lastId);
        controller.execute();

    }

    @Override
    protected void getDataSuccessed(int flag, Object object) {
        super.getDataSuccessed(flag, object);

        // A first-page response replaces the list instead of appending, and stops the
        // pull-to-refresh spinner rather than the load-more one.
        if (req.isFirstPage()) {
            mItems.clear();
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            mSwipeRefreshLayout.setLoading(false);
        }

        ChannelValueObject tvo = (ChannelValueObject) object;
        // A null or empty response turns load-more off and keeps the existing items on later
        // pages.
        if (tvo != null && tvo.hasChannels()) {
            mItems.addAll(tvo.getChannels());
            mSwipeRefreshLayout.setEnableLoadMore(tvo.hasMore());
        } else {
            mSwipeRefreshLayout.setEnableLoadMore(false);
        }
        // Runs after mItems is updated because the placeholder shows only when the list is empty.
        setEmptyContent();
        mAdapter.notifyDataSetChanged();
    }

    protected void setEmptyContent() {
        emptyView.setEmptyContent(!mItems.isEmpty(), R.drawable.ic_empty, R.string.user_channel_empty, null);
    }

    protected void setNetworkErrorContent(int errorCode, String errMsg) {
        emptyView.setNetworkErrorContent(getActivity(), !mItems.isEmpty(), errorCode, errMsg, R.id.fl_root,
                null);
    }

    @Override
    protected void getDataFailed(int flag, int errorCode, String errMsg) {
        super.getDataFailed(flag, errMsg);

        setNetworkErrorContent(errorCode, errMsg);

        // Stops whichever indicator belongs to the page that was requested.
        if (req.isFirstPage())
            mSwipeRefreshLayout.setRefreshing(false);
        else
            mSwipeRefreshLayout.setLoading(false);
    }

    private long getLastChannelId() {
        long lastId = 0;
        if (mItems != null && mItems.size() > 0) {
            Channel channel = mItems.get(mItems.size() - 1);
            if (channel != null && channel.id > 0) {
                lastId = channel.id;
            }
        }

        return lastId;
    }

    @Override
    public void onEmptyClick(View v) {
        forceRefresh();
    }

    protected void forceRefresh() {
        // After a 100 ms delay it shows the refresh spinner and then loads the first page through
        // onRefresh.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        }, 100);
    }
}
