/*
 * Variant of the user channel list embedded in UserPageActivity, which uses an auto-loading
 * XListView in place of the swipe-refresh layout and routes loading indicators through the parent
 * activity. It reuses the base class's request, controller and paging, but overrides each base
 * method that touches the swipe layout or the base list field, since those are never set up here.
 * The first page loads when the fragment becomes visible with no items, or through forceRefresh,
 * which can hand the work to the parent activity.
 */
package qsbk.app.ye.ui.user;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import qsbk.app.ye.R;
import qsbk.app.ye.model.bean.Channel;
import qsbk.app.ye.model.bean.ChannelValueObject;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.ui.adapter.ChannelAdapter;
import qsbk.app.ye.ui.widget.EmptyPlaceholderView;
import qsbk.app.ye.ui.widget.xlist.XInnerListView;
import qsbk.app.ye.ui.widget.xlist.XListView;
import qsbk.app.ye.util.UiHelper;
import qsbk.app.ye.util.WindowUtils;

public class UserFollowedChannelFragment extends UserChannelFragment implements XListView.IXListViewListener {

    /**
     * Hides the base ListView field; the base initView is not called, so the base list and swipe
     * layout stay null.
     */
    protected XListView mListView;

    public static Fragment newInstance(User user) {
        UserFollowedChannelFragment f = new UserFollowedChannelFragment();
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        f.setArguments(args);

        return f;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_followed_channel;
    }

    @Override
    public void onAttach(Activity activity) {
        // Set before super.onAttach so the base class sees a parent and skips its own delayed
        // refresh.
        if (activity instanceof UserPageActivity)
            mParentActivity = (UserPageActivity) activity;

        super.onAttach(activity);
    }

    @Override
    protected void initView() {
        mListView = (XListView) findViewById(R.id.list);
        mListView.setPullLoadEnable(false);
        mListView.setPullLoadEnable(false);
        mListView.setAutoLoadEnable(true);
        mListView.setPullRefreshEnable(false);
        mListView.setXListViewListener(this);

        mListView.setSelector(R.color.transparent);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Channel channel = (Channel) parent.getAdapter().getItem(position);
                UiHelper.toChannelDetail(getActivity(), channel);
            }
        });

        emptyView = (EmptyPlaceholderView) findViewById(R.id.empty);

        // Gives the inner list the parent page's scroll view so the two can coordinate scrolling.
        if (mParentActivity != null && mListView instanceof XInnerListView) {
            XInnerListView innerListView = (XInnerListView) mListView;
            innerListView.setParentScrollView(mParentActivity.getScrollView());
        }

        mAdapter = new ChannelAdapter(getActivity(), mItems);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Loads when the tab is first shown empty; controller comes from initData.
        if (isVisibleToUser && mItems.size() == 0)
            controller.execute();
    }

    @Override
    protected void setEmptyContent() {
        emptyView.setEmptyContent(!mItems.isEmpty(), R.drawable.ic_empty_user_page,
                R.string.user_channel_empty, null);
        // Pushes the placeholder down by 77 dp; the network-error version below does the same.
        emptyView.setMarginTop(WindowUtils.dp2Px(77));
    }

    @Override
    protected void setNetworkErrorContent(int errorCode, String errMsg) {
        emptyView.setNetworkErrorContent(getActivity(), !mItems.isEmpty(), errorCode, errMsg, 0, null);
        emptyView.setMarginTop(WindowUtils.dp2Px(77));
    }

    @Override
    protected void getDataSuccessed(int flag, Object object) {
        // Assumes the fragment is attached to a UserPageActivity, since mParentActivity is
        // dereferenced without a check.
        mParentActivity.hideLoading();
        if (req.isFirstPage()) {
            mItems.clear();
            mListView.stopRefresh();
        } else {
            mListView.stopLoadMore(true);
        }

        ChannelValueObject tvo = (ChannelValueObject) object;
        if (tvo != null && tvo.hasChannels()) {
            mItems.addAll(tvo.getChannels());
            mListView.setPullLoadEnable(tvo.hasMore());
        } else {
            mListView.setPullLoadEnable(false);
        }
        setEmptyContent();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void getDataFailed(int flag, int errorCode, String errMsg) {
        mParentActivity.hideLoading();

        setNetworkErrorContent(errorCode, errMsg);

        if (req.isFirstPage())
            mListView.stopRefresh();
        else
            mListView.stopLoadMore(true);
    }

    @Override
    protected void forceRefresh() {
        // When the parent needs fresh user data, the parent's own refresh is used; otherwise it
        // shows the parent's loading view and triggers the list's autoRefresh after 100 ms.
        if (mParentActivity.mRefreshUserDataRequired) {
            mParentActivity.forceRefresh();
        } else {
            mParentActivity.showLoading();
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mListView.autoRefresh();
                }
            }, 100);
        }
    }
}
