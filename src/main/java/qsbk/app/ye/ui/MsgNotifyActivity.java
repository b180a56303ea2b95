/*
 * Shows the user's message notifications in a pull-to-refresh list with load-more. On creation it
 * sends a logged-out user back to MainActivity, zeroes the stored unread count and cancels the
 * message notification. initData must run after initView, because it uses the title view and
 * starts a refresh that needs the layout and adapter. A MessagesModel and MessagesController pair
 * is shared by refresh and load-more. The result callbacks use mOnRefresh to choose between
 * replacing and appending messages.
 */
package qsbk.app.ye.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.MessagesController;
import qsbk.app.ye.model.MessagesModel;
import qsbk.app.ye.model.bean.Message;
import qsbk.app.ye.model.bean.MessagesValueObject;
import qsbk.app.ye.ui.adapter.MsgAdapter;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.ui.widget.EmptyPlaceholderView;
import qsbk.app.ye.ui.widget.xlist.XSwipeRefreshListLayout;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.NotificationUtils;
import qsbk.app.ye.util.PreferenceUtils;

public class MsgNotifyActivity extends BaseActivity implements EmptyPlaceholderView.OnEmptyClickListener,
        SwipeRefreshLayout.OnRefreshListener, XSwipeRefreshListLayout.OnLoadMoreListener{

    private static final String TAG = MsgNotifyActivity.class.getSimpleName();
    private ImageView mBackIV;
    private TextView mTitleTV;

    protected XSwipeRefreshListLayout mSwipeRefreshLayout;
    protected ListView mListView;
    private EmptyPlaceholderView emptyView;
    private MsgAdapter mAdapter;
    private List<Message> mMessages = new ArrayList<>();
    private MessagesController mMessagesController;
    private MessagesModel mModel;

    /**
     * Set only by onRefresh and cleared only after a successful result, so it marks a request
     * whose result must replace the list.
     */
    private boolean mOnRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() does not end onCreate, so the unread count and the notification below are
        // cleared even for a logged-out user.
        finishIfNotLogin();

        //清零未读消息数
        PreferenceUtils.instance().putInt("unread_message", 0);

        //清除消息提示通知栏
        NotificationUtils.instance().cancelCommonNotification();
    }

    protected void finishIfNotLogin() {
        if (!PreferenceUtils.instance().isLogin()) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_msg_notify;
    }

    @Override
    protected void initView() {
        mBackIV = (ImageView) findViewById(R.id.iv_up);
        mBackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTitleTV = (TextView) findViewById(R.id.tv_title);

        mSwipeRefreshLayout = (XSwipeRefreshListLayout) findViewById(R.id.refresher);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setOnLoadMoreListener(this);
        // Load-more starts disabled, and the first result's hasMore decides whether paging is
        // offered.
        mSwipeRefreshLayout.setEnableLoadMore(false);
        mListView = (ListView) findViewById(R.id.list);
        mSwipeRefreshLayout.setListView(mListView);
        mAdapter = new MsgAdapter(this, mMessages);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        emptyView = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    @Override
    protected void initData() {
        mTitleTV.setText("消息提醒");

        mModel = new MessagesModel();
        // The controller and both paging paths share one model, so a refresh resets the same
        // paging state that load-more continues from.
        mMessagesController = new MessagesController(mHandler, 0, mModel);
        forceRefresh();
    }

    private void forceRefresh() {
        // Deferred by 50 ms through mHandler, so the spinner and request start after initData
        // returns rather than during setup.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        }, 50);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.d(TAG, "onRestart");
        // Redraws the existing rows when the activity returns to the foreground, without fetching
        // again.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        // This flag tells the result callbacks to replace the list rather than append, and to stop
        // the refresh spinner as well as the loading footer. After a failed refresh it stays set,
        // as the model is back at page 1, so a load-more then fetches and replaces page 1.
        mOnRefresh = true;
        // The model must be reset before execute, or the refresh would fetch the next page instead
        // of the first.
        mModel.refresh();
        mMessagesController.execute();
    }

    @Override
    public void onLoadMore() {
        // No reset here, and mOnRefresh stays false after a success, so the fetched page is
        // appended to the list.
        mMessagesController.execute();
    }

    @Override
    protected void getDataSuccessed(int flag, Object object) {
        if (mOnRefresh) {
            mMessages.clear();
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // The loading footer is stopped on every success, whether the request was a refresh or a
        // load-more.
        mSwipeRefreshLayout.setLoading(false);

        List<Message> ms = ((MessagesValueObject)object).messagesResponse.data;
        // A null or empty page ends paging regardless of the server's hasMore, so an empty
        // load-more result stops further load-more requests.
        if (ms != null && ms.size() > 0) {
            mMessages.addAll(ms);
            mAdapter.notifyDataSetChanged();
            mSwipeRefreshLayout.setHasMore(((MessagesValueObject)object).messagesResponse.hasMore);
        } else {
            mSwipeRefreshLayout.setHasMore(false);
        }

        // The first argument is whether the whole list has content, so a later empty page does not
        // bring back the empty view over loaded messages.
        emptyView.setEmptyContent(!mMessages.isEmpty(), R.drawable.ic_empty_msg_notify, R.string.msg_notify_empty, null);
        mOnRefresh = false;
    }

    @Override
    protected void getDataFailed(int flag, int errorCode, String errMsg) {
        // Passing whether messages exist lets the error view decide how to show the error over a
        // list that already has content.
        emptyView.setNetworkErrorContent(getActivity(), !mMessages.isEmpty(), errorCode, errMsg, R.id.fl_root, null);
        if (mOnRefresh) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mSwipeRefreshLayout.setLoading(false);
    }

    @Override
    public void onEmptyClick(View v) {
        // Tapping the empty or error view retries with the same delayed refresh used at startup.
        forceRefresh();
    }
}
