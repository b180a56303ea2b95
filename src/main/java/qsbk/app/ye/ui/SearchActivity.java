/*
 * Runs a search screen with two tabs, channels and users, and sends the text typed in the search
 * box as a paged query for whichever tab is showing. Whether mChannelList is visible is the tab
 * state that the text watcher, onRefresh, execute, getDataFailed and the tab clicks all read.
 * Typing or switching tabs clears the visible list, turns on pull refresh, and calls onRefresh.
 * onRefresh resets that model's page and enables load-more, then execute hands the keyword to the
 * matching controller. Results come back through getDataSuccessed, tagged 0 for channels or 1 for
 * users, and are appended to the lists the adapters display.
 */
package qsbk.app.ye.ui;

import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.SearchChannelController;
import qsbk.app.ye.controller.SearchUserController;
import qsbk.app.ye.model.SearchChannelModel;
import qsbk.app.ye.model.SearchUserModel;
import qsbk.app.ye.model.bean.Channel;
import qsbk.app.ye.model.bean.ChannelValueObject;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.model.bean.UserListValueObject;
import qsbk.app.ye.ui.adapter.ChannelAdapter;
import qsbk.app.ye.ui.adapter.UserListAdapter;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.ui.channel.ChannelCreateActivity;
import qsbk.app.ye.ui.channel.ChannelDetailActivity;
import qsbk.app.ye.ui.widget.xlist.XListView;
import qsbk.app.ye.util.KeyBoardUtils;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.ToastUtil;
import qsbk.app.ye.util.UiHelper;

/**
 * One listener object serves both XListViews, so onRefresh and onLoadMore tell the tabs apart by
 * list visibility, not by which view called them.
 */
public class SearchActivity extends BaseActivity implements XListView.IXListViewListener {

    private static final String TAG = SearchActivity.class.getSimpleName();

    private EditText mSearchET;

    private ImageView mClearIV;

    private TextView mCancelTV;

    private LinearLayout mCreateChannelLL;

    private TextView mTipsTV;

    private TextView mCreateTV;

    private TextView mChannelTV;

    private TextView mUserTV;

    private FrameLayout mChannelFL;

    private FrameLayout mUserFL;

    private View mChannelLine;

    private View mUserLine;

    private XListView mChannelList;

    private ChannelAdapter mChannelAdapter;

    private UserListAdapter mUserListAdapter;

    private XListView mUserList;

    private SearchChannelModel mSearchChannelModel;

    private SearchChannelController mSearchChannelController;

    private SearchUserModel mSearchUserModel;

    private SearchUserController mSearchUserController;

    /**
     * The adapter is built with this list, and the code only clears and appends to it, never
     * assigns a new one, so notifyDataSetChanged sees each change.
     */
    private List<Channel> mChannels = new ArrayList<Channel>();

    /**
     * Shared with UserListAdapter in the same way as mChannels: it is changed in place and never
     * reassigned.
     */
    private List<User> mUsers = new ArrayList<User>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    protected void initView() {
        mSearchET = (EditText) findViewById(R.id.tv_search);
        mSearchET.requestFocus();// 请求焦点
        mSearchET.setFocusable(true);// 设置焦点属性
        // The watcher uses mClearIV, the lists and the adapters, which are assigned further down
        // in initView, so it must not fire before initView has finished.
        mSearchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes input of only spaces count as empty, so "   " clears the list and
                // hides the clear button without sending a query.
                String keyword = s.toString().trim();
                if (TextUtils.isEmpty(keyword)) {
                    mClearIV.setVisibility(View.GONE);
                    // Only the visible tab's list is cleared here, because switching tabs already
                    // empties the hidden one.
                    if (mChannelList.getVisibility() == View.VISIBLE) {
                        mChannels.clear();
                        mChannelAdapter.notifyDataSetChanged();
                        mCreateChannelLL.setVisibility(View.GONE);
                    } else {
                        mUsers.clear();
                        mUserListAdapter.notifyDataSetChanged();
                    }
                } else {
                    mClearIV.setVisibility(View.VISIBLE);
                    if (mChannelList.getVisibility() == View.VISIBLE) {
                        // Each edit with non-empty text restarts the search from page one, so
                        // typing "a" then "ab" sends two separate first-page queries.
                        mChannels.clear();
                        mChannelAdapter.notifyDataSetChanged();
                        // execute
                        mChannelList.setPullRefreshEnable(true);
                        mChannelList.autoRefresh();
                        // onRefresh resets the page and starts the request; autoRefresh above only
                        // puts the list into its refreshing state.
                        onRefresh();
                    } else {
                        mUsers.clear();
                        mUserListAdapter.notifyDataSetChanged();
                        // execute
                        mUserList.setPullRefreshEnable(true);
                        mUserList.autoRefresh();
                        onRefresh();
                    }
                }
            }
        });

        mClearIV = (ImageView) findViewById(R.id.iv_clear);
        mClearIV.setOnClickListener(mOnClickListener);
        mCancelTV = (TextView) findViewById(R.id.tv_action);
        mCancelTV.setOnClickListener(mOnClickListener);

        mChannelFL = (FrameLayout) findViewById(R.id.ll_tab_channel);
        mChannelFL.setOnClickListener(mOnClickListener);
        mUserFL = (FrameLayout) findViewById(R.id.ll_tab_user);
        mUserFL.setOnClickListener(mOnClickListener);
        mChannelTV = (TextView) findViewById(R.id.tv_channel_tab);
        mUserTV = (TextView) findViewById(R.id.tv_user_tab);
        mChannelLine = findViewById(R.id.line_tab_channel);
        mUserLine = findViewById(R.id.line_tab_user);

        mChannelList = (XListView) findViewById(R.id.channel_list);
        // Paging is turned on only after a search starts, see onRefresh.
        mChannelList.setPullRefreshEnable(false);
        mChannelList.setPullLoadEnable(false);
        mChannelList.setAutoLoadEnable(true);
        mChannelList.setXListViewListener(this);
        mChannelAdapter = new ChannelAdapter(this, mChannels);
        mChannelList.setAdapter(mChannelAdapter);
        mChannelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position includes any header views. With one header, tapped position 1 maps
                // to mChannels index 0. The bounds check ignores taps on headers or footers.
                int pos = position - mChannelList.getHeaderViewsCount();
                if (pos >= 0 && pos < mChannels.size()) {
                    Intent intent = new Intent(SearchActivity.this, ChannelDetailActivity.class);
                    intent.putExtra("channel", mChannels.get(pos));
                    startActivity(intent);
                }
            }
        });

        mUserList = (XListView) findViewById(R.id.user_list);
        mUserList.setPullRefreshEnable(false);
        mUserList.setPullLoadEnable(false);
        mUserList.setAutoLoadEnable(true);
        mUserList.setXListViewListener(this);
        // The channel tab is the default, so the user list starts hidden. Its visibility, together
        // with mChannelList's, is the tab state.
        mUserList.setVisibility(View.GONE);
        mUserListAdapter = new UserListAdapter(SearchActivity.this, mUsers);
        mUserList.setAdapter(mUserListAdapter);
        mUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int pos = position - mUserList.getHeaderViewsCount();
                if (pos >= 0 && pos < mUsers.size()) {
                    UiHelper.toUserPage(SearchActivity.this, mUsers.get(pos));
                }
            }
        });

        mCreateChannelLL = (LinearLayout) findViewById(R.id.create_channel);
        mTipsTV = (TextView) findViewById(R.id.tips);
        mCreateTV = (TextView) findViewById(R.id.create);
        mCreateTV.setOnClickListener(mOnClickListener);
        // This panel stays hidden until a channel search finds nothing on its first page.
        mCreateChannelLL.setVisibility(View.GONE);

        KeyBoardUtils.toggleSoftInput(this);
    }

    @Override
    protected void initData() {
        // Marks the channel tab label as selected, matching the lists set up in initView.
        mChannelTV.setSelected(true);

        mSearchChannelModel = new SearchChannelModel();
        // The ids 0 and 1 given to the controllers are the flag values that getDataSuccessed
        // switches on.
        mSearchChannelController = new SearchChannelController(mHandler, 0, mSearchChannelModel);
        mSearchUserModel = new SearchUserModel();
        mSearchUserController = new SearchUserController(mHandler, 1, mSearchUserModel);
    }

    @Override
    public void onRefresh() {
        // Starting over means resetting the active model's page and enabling load-more before
        // running the query.
        if (mChannelList.getVisibility() == View.VISIBLE) {
            mSearchChannelModel.initPage();
            mChannelList.setPullLoadEnable(true);
        } else {
            mSearchUserModel.initPage();
            mUserList.setPullLoadEnable(true);
        }
        execute();
    }

    @Override
    public void onLoadMore() {
        execute();
    }

    private void execute() {
        // The keyword is read fresh from the box each time, so load-more uses the current text. If
        // the text is empty, no request is sent.
        String keyword = mSearchET.getText().toString().trim();
        if (!TextUtils.isEmpty(keyword)) {
            if (mChannelList.getVisibility() == View.VISIBLE) {
                mSearchChannelModel.setKeyWord(keyword);
                mSearchChannelController.execute();
            } else {
                mSearchUserModel.setKeyWord(keyword);
                mSearchUserController.execute();
            }
        }
    }

    @Override
    protected void getDataSuccessed(int flag, Object object) {
        LogUtils.d(TAG, "getDataSuccessed...");

        // A null result is ignored, and the refresh and load states are left as they are.
        if (object == null) {
            return;
        }
        // The keyboard is hidden once results arrive, so the list is not covered.
        KeyBoardUtils.hideSoftInput(this);

        switch (flag) {
        case 0:
            mChannelList.stopRefresh();
            ChannelValueObject valueObject = (ChannelValueObject) object;
            // The create-channel tip appears only when nothing is listed yet and the server
            // returns a null or empty tag list. If results were already shown, an empty page
            // means there are no more results, not that the channel doesn't exist.
            if (mChannels.size() == 0 && (valueObject.response.tags == null || valueObject.response.tags.size() == 0)) {
                mCreateChannelLL.setVisibility(View.VISIBLE);
                String keyword = mSearchET.getText().toString().trim();
                // A long keyword is shortened for the tip. A 16-character keyword becomes its
                // first 12 characters plus "...", 15 in all.
                if (keyword.length() > 12) {
                    keyword = keyword.substring(0, 12) + "...";
                }
                SpannableString spannableString = new SpannableString("找不到 " + keyword + " 频道?你可以选择");
                ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#ff5364"));
                // The span starts at 4, after the three-character prefix and its space, and covers
                // the shortened keyword including any "...". For the 15-character example it runs
                // from 4 to 19.
                spannableString.setSpan(span, 4, 4 + keyword.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                mTipsTV.setText(spannableString);
                // Stops paging, because there is nothing to load beyond an empty first page.
                mChannelList.loadNoMore();
            } else {
                mCreateChannelLL.setVisibility(View.GONE);
                // This branch is also reached when results are already listed and the server
                // returns a null or empty page, so tags may be null here. In that case nothing is
                // appended and has_more decides what happens next.
                if (valueObject.response.tags != null) {
                    mChannels.addAll(valueObject.response.tags);
                }
                // The adapter receives the response's participles each time, so it holds the set
                // from the latest page.
                mChannelAdapter.setSearchKeys(valueObject.response.getParticiples());
                mChannelAdapter.notifyDataSetChanged();
                // has_more decides whether the list keeps offering to load more.
                if (!valueObject.response.has_more) {
                    mChannelList.loadNoMore();
                } else {
                    mChannelList.stopLoadMore(true);
                }
            }
            break;
        case 1:
            mUserList.stopRefresh();
            UserListValueObject userListValueObject = (UserListValueObject) object;
            // Unlike channels, no has_more flag is read. User paging goes on until a page comes
            // back null or empty, and an empty first page shows no tip.
            if (userListValueObject.response.data != null && userListValueObject.response.data.size() > 0) {
                mUsers.addAll(userListValueObject.response.data);
                mUserListAdapter.setSearchKeys(userListValueObject.response.getParticiples());
                mUserListAdapter.notifyDataSetChanged();
                mUserList.stopLoadMore(true);
            } else {
                mUserList.loadNoMore();
            }
            break;
        }
    }

    @Override
    protected void getDataFailed(int flag, String errMsg) {
        ToastUtil.Short(errMsg);
        // The tab is chosen by visibility, not by flag. stopLoadMore(false) runs only when items
        // are already listed, that is, when a later page failed.
        if (mChannelList.getVisibility() == View.VISIBLE) {
            mChannelList.stopRefresh();
            if (mChannels.size() != 0) {
                mChannelList.stopLoadMore(false);
            }
        } else {
            mUserList.stopRefresh();
            if (mUsers.size() != 0) {
                mUserList.stopLoadMore(false);
            }
        }
    }

    /**
     * One click listener handles cancel, both tabs, the clear button and the create button, and
     * chooses by view id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.tv_action:
                finish();
                break;
            // Switching to channels empties the user list, so coming back to users always starts
            // with a fresh query.
            case R.id.ll_tab_channel:
                mChannelLine.setVisibility(View.VISIBLE);
                mChannelList.setVisibility(View.VISIBLE);
                mChannelTV.setSelected(true);
                mUserTV.setSelected(false);
                // mChannelList is made visible before onRefresh runs below, so onRefresh and
                // execute take the channel branch.
                mUsers.clear();
                mUserListAdapter.notifyDataSetChanged();
                mUserList.setVisibility(View.GONE);
                mUserLine.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(mSearchET.getText().toString().trim())) {
                    mChannelList.setPullRefreshEnable(true);
                    mChannelList.autoRefresh();
                    onRefresh();
                }
                break;
            case R.id.ll_tab_user:
                mChannelTV.setSelected(false);
                mUserTV.setSelected(true);
                mChannels.clear();
                mChannelAdapter.notifyDataSetChanged();
                mChannelLine.setVisibility(View.GONE);
                // mChannelList must be hidden before onRefresh runs, because onRefresh picks the
                // user branch only when the channel list is not visible.
                mChannelList.setVisibility(View.GONE);
                mUserList.setVisibility(View.VISIBLE);
                mUserLine.setVisibility(View.VISIBLE);
                // Hides the create-channel tip, since it only applies to the channel tab.
                mCreateChannelLL.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(mSearchET.getText().toString().trim())) {
                    mUserList.setPullRefreshEnable(true);
                    mUserList.autoRefresh();
                    onRefresh();
                }
                break;
            case R.id.iv_clear:
                // Setting empty text fires afterTextChanged, which hides this button and clears
                // the visible list.
                mSearchET.setText("");
                break;
            case R.id.create:
                Intent intent = new Intent(SearchActivity.this, ChannelCreateActivity.class);
                startActivity(intent);
                break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both controllers are released. They exist only if initData ran before the activity was
        // destroyed.
        mSearchChannelController.release();
        mSearchUserController.release();
    }
}
