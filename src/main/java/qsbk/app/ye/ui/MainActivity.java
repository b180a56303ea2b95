/*
 * Runs the main screen: a tab host with four fragment tabs, a header bar with "me", logo and
 * camera buttons, and a navigation drawer that only a signed-in user can open. initView must run
 * before initData and enterTab, because those use the tab host, header views and drawer that
 * initView finds. initData adds the tabs, schedules the first location request and starts an
 * update check. Network results come back through getDataSuccessed and getDataFailed, told apart
 * by the FLAG_ constants. Login state, unread counts, the push-bind mark and update choices live
 * in PreferenceUtils, so these methods share state through stored preferences more than through
 * fields.
 */
package qsbk.app.ye.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.cytatro.statsdk.StatSDK;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.ye.ConfigManager;
import qsbk.app.ye.R;
import qsbk.app.ye.controller.StatusController;
import qsbk.app.ye.controller.UpdateController;
import qsbk.app.ye.controller.UserController;
import qsbk.app.ye.model.StatusModel;
import qsbk.app.ye.model.UpdateModel;
import qsbk.app.ye.model.UserModel;
import qsbk.app.ye.model.bean.UpdateValueObject;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.model.bean.UserValueObject;
import qsbk.app.ye.network.StatusReqAction;
import qsbk.app.ye.network.update.UpdateService;
import qsbk.app.ye.ui.adapter.DrawerAdapter;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.ui.channel.ChannelFragment;
import qsbk.app.ye.ui.nearby.NearbyFragment;
import qsbk.app.ye.ui.nearby.api.ILocationCallback;
import qsbk.app.ye.ui.nearby.api.ILocationManager;
import qsbk.app.ye.ui.nearby.api.LocationCache;
import qsbk.app.ye.ui.nearby.api.NearbyEngine;
import qsbk.app.ye.ui.video.VideoRecordActivity;
import qsbk.app.ye.ui.widget.FragmentTabHost;
import qsbk.app.ye.util.DeviceUtils;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.SpPlayCountUtil;
import qsbk.app.ye.util.ToastUtil;
import qsbk.app.ye.util.UiHelper;

/**
 * Also acts as the tab-change listener, the location callback and the click handler for the header
 * and drawer-header views, so each of those events comes back into this class.
 */
public class MainActivity extends BaseActivity implements TabHost.OnTabChangeListener,ILocationCallback,View.OnClickListener
{
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request codes for activities started from here; onActivityResult handles only the login and
     * settings codes itself and passes other results to the current tab's fragment.
     */
    public static final int REQUEST_CODE_VIDEO_DETAIL = 1000;
    public static final int REQUEST_CODE_LOGIN = 1001;
    public static final int REQUEST_CODE_SETTING = 1002;
    public static final int REQUEST_CODE_ENABLE_LOCATION = 1003;

    /**
     * Flags handed to controllers together with mHandler; the same value comes back in
     * getDataSuccessed or getDataFailed to show which request finished.
     */
    private static final int FLAG_PUSH_USER_BIND = 2001;
    private static final int FLAG_FAKE_LOGIN = 2002;
    private static final int FLAG_UPDATE_CHECK = 2003;

    private FragmentTabHost mTabHost;

    private ImageView ivMe;
    private ImageView ivLogo;
    private ImageView ivCamera;
    private View lineHeaderBottom;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private DrawerAdapter mDrawerAdapter;

    // my center header
    private LinearLayout llUcHeader;
    private SimpleDraweeView ivAvatar;
    private TextView tvName;
    private ImageView ivBgUc;

    /**
     * Counts rapid logo taps; each tap more than 200 ms after the previous one resets it, so only
     * a quick burst reaches the count that opens the login-by-id dialog.
     */
    private int quickClickTimes = 0;
    private long lastQuickClickTime = 0l;

    /**
     * Created lazily by mDelayInitedLocation and may be swapped for another manager after a failed
     * fix; onDestroy stops whichever one is current.
     */
    private ILocationManager mLocationManager;
    /**
     * Last known position; filled from LocationCache in initData, so a recent cached value stops
     * the delayed location request from starting.
     */
    private LocationCache.Location mLocation;
    // 位置信息获取失败的次数
    private int mFetchLocationFailedCount = 0;

    public static final String TAB_HOT = "hot";
    public static final String TAB_CHANNEL = "channel";
    public static final String TAB_NEARBY = "nearby";
    public static final String TAB_FOLLOW = "follow";

    private final String TAB_HOT_TITLE = "热门";
    private final String TAB_CHANNEL_TITLE = "频道";
    private final String TAB_NEARBY_TITLE = "同城";
    private final String TAB_FOLLOW_TITLE = "关注";

    /**
     * Exactly one of these flags is true after onTabChanged, the one for the selected tab; the tab
     * touch listener reads them before re-notifying a fragment.
     */
    private boolean hotTabChanged = false;
    private boolean channelTabChanged = false;
    private boolean nearbyTabChanged = false;
    private boolean followTabChanged = false;

    // 每次onResume，检查用户推送绑定
    private boolean mLoadDataRequired = true;

    /**
     * Passed as the maximum age when reading the cached location in initData; an older cached
     * entry is not used.
     */
    public static final long LOCATION_CACHE_MAX_AGE = 0x1d4c0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // The launching intent may name a starting tab through its "tab" extra.
        enterTab(getIntent());


        // 扫描外部存储目录
        scanDirAsync();
        // Only gets the singleton here, so it exists before any screen uses it.
        SpPlayCountUtil.getInstance();
    }
    private void scanDirAsync() {
        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_DIR");
        scanIntent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
        sendBroadcast(scanIntent);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_main;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Lets an intent delivered to a running instance switch tabs the same way a launch intent
        // does.
        enterTab(intent);
    }

    /**
     * Index of the tab asked for by the last intent: 0 to 3 in the order tabs are added, or -1
     * when the extra is missing or unknown.
     */
    private int curTab = 0;

    /**
     * Maps the "tab" extra to a tab index; for example "nearby" gives 2, while a missing extra
     * gives -1 and leaves the current tab unchanged.
     */
    private void enterTab(Intent intent)
    {
        if (null != intent)
        {
            String tab = intent.getStringExtra("tab");
            if (TAB_HOT.equals(tab))
            {
                curTab = 0;
            } else if (TAB_CHANNEL.equals(tab))
            {
                curTab = 1;
            } else if (TAB_NEARBY.equals(tab))
            {
                curTab = 2;
            } else if (TAB_FOLLOW.equals(tab))
            {
                curTab = 3;
            } else
            {
                curTab = -1;
            }

            if (curTab >= 0)
            {
                // After switching, the fragment for the now-current tab is told about the "click",
                // the same path a repeated tap on a tab takes.
                mTabHost.setCurrentTab(curTab);
                OnTabClickListener listener = (OnTabClickListener) findFragmentByTag(getCurrentTab());
                if (null != listener)
                    listener.onTabClick();
            }
        }
    }

    @Override
    public void initView()
    {
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // The tab host uses the view with id realtabcontent as the container where tab fragments
        // are placed.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        mTabHost.setOnTabChangedListener(this);

        ivMe = (ImageView) findViewById(R.id.iv_up);
        ivLogo = (ImageView) findViewById(R.id.iv_logo);
        ivCamera = (ImageView) findViewById(R.id.iv_action);
        ivMe.setOnClickListener(this);
        ivLogo.setOnClickListener(this);
        ivCamera.setOnClickListener(this);

        lineHeaderBottom = findViewById(R.id.line_header_bottom);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerStateChanged(int newState)
            {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {

            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                // Reloads the drawer header and starts a feedback sync each time the drawer
                // finishes opening, so its content is up to date when shown.
                onLoadDrawerData();
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {

            }
        });

        // 侧滑菜单
        mDrawerList = (ListView) findViewById(R.id.navdrawer);
        // On devices flagged with a smartbar and running below Lollipop, the drawer list is pushed
        // down by the status-bar height so its top is not hidden under the bar.
        if (SystemBarTintManager.sHasSmartbar && !SystemBarTintManager.sPostLollipop)
        {
            DrawerLayout.LayoutParams lParams = (DrawerLayout.LayoutParams) mDrawerList.getLayoutParams();
            lParams.topMargin = getStatusBarHeight();
            mDrawerList.setLayoutParams(lParams);
        }

        View header = View.inflate(this, R.layout.item_uc_header, null);
        llUcHeader = (LinearLayout) header.findViewById(R.id.ll_uc_header);
        llUcHeader.setOnClickListener(this);

        ivAvatar = (SimpleDraweeView) header.findViewById(R.id.iv_avatar);
        tvName = (TextView) header.findViewById(R.id.tv_name);
        ivBgUc = (ImageView) header.findViewById(R.id.iv_bg_uc);
        // The header is added before setAdapter, so it takes list position 0 and the adapter's
        // rows start at position 1 in the click handler below.
        mDrawerList.addHeaderView(header);
        // 初始化drawer adapter
        mDrawerAdapter = new DrawerAdapter(this);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The drawer closes first on any row tap, and the chosen screen is then opened.
                mDrawerLayout.closeDrawer(mDrawerList);
                switch (i)
                {
                    // Position 0 is the user-center header view, not an adapter row.
                    case 0:
                        UiHelper.toUserPage(MainActivity.this);
                        break;
                    case 1:
                        // Opening messages switches the "me" icon back to its no-badge image and
                        // redraws the rows; the stored unread counts are not changed here.
                        ivMe.setImageResource(R.drawable.ic_me_selector);
                        mDrawerAdapter.notifyDataSetChanged();
                        UiHelper.toMsgNotify(MainActivity.this);
                        break;
                    case 2:
                        UiHelper.toLocalFavourite(MainActivity.this);
                        break;
                    case 3:
                        UiHelper.toSetting(MainActivity.this, REQUEST_CODE_SETTING);
                        break;
                    case 4:
                        UiHelper.toFeedback(MainActivity.this);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Reads the platform "status_bar_height" dimension; returns 0 when the platform does not
     * define it.
     */
    private int getStatusBarHeight()
    {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0)
        {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void initData()
    {
        // Sets the "me" icon and drawer lock before the tabs exist, from the stored login state.
        setMeViewContent();
        onLoadDrawerData();

        mTabHost.getTabWidget().setDividerDrawable(null);
        // Tabs are added in the order hot, channel, nearby, follow, which fixes the indices 0 to 3
        // used by enterTab, the touch listener and notifyNearbyReceiveLocationData.
        addTab(TAB_HOT, TAB_HOT_TITLE, HotFragment.class, R.drawable.ic_tab_hot_selector);
        addTab(TAB_CHANNEL, TAB_CHANNEL_TITLE, ChannelFragment.class, R.drawable.ic_tab_channel_selector);
        addTab(TAB_NEARBY, TAB_NEARBY_TITLE, NearbyFragment.class, R.drawable.ic_tab_nearby_selector);
        addTab(TAB_FOLLOW, TAB_FOLLOW_TITLE, FollowFragment.class, R.drawable.ic_tab_follow_selector);

        // Attaches a touch listener to each tab indicator so that tapping the tab already shown
        // can ask its fragment to refresh.
        for(int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++){
            final int tabIndex = i;
            View tab = mTabHost.getTabWidget().getChildAt(tabIndex);
            if(null!=tab)
            tab.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // On finger up or cancel, a tap counts only when it lands on the tab
                            // that is already current; a tap on another tab just switches tabs
                            // through the normal tab-host click.
                            boolean canClick = false;
                            final int curTab = mTabHost.getCurrentTab();
                            if (curTab == tabIndex) {
                                canClick = true;
                            }

                            if (canClick) {
                                // Hot, nearby and follow also need their changed-flag set by
                                // onTabChanged; the channel tab at index 1 has no case here, so a
                                // re-tap on it always counts.
                                switch (curTab) {
                                    case 0:
                                        canClick = hotTabChanged;
                                        break;
                                    case 2:
                                        canClick = nearbyTabChanged;
                                        break;
                                    case 3:
                                        canClick = followTabChanged;
                                        break;
                                }
                            }

                            if (canClick) {
                                // The indicator's tag is the tab key set in setIndicator, which is
                                // also the tag used to look up that tab's fragment.
                                Object tag = v.getTag();
                                if (null != tag) {
                                    final String tab = tag.toString();
                                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(tab);
                                    if (null != fragment && fragment instanceof OnTabClickListener) {
                                        ((OnTabClickListener) fragment).onTabClick();
                                    }
                                }
                            }
                            break;
                    }

                    // Returning false leaves the event to the tab's own handling, so tab switching
                    // still works.
                    return false;
                }
            });
        }

        // Uses a cached position when one is recent enough; in that case mDelayInitedLocation
        // finds mLocation set and never starts a location manager.
        mLocation = LocationCache.getInstance().getLocation(LOCATION_CACHE_MAX_AGE);

        // Delay in milliseconds before mDelayInitedLocation runs on the handler.
        startLocation(1200);// 延迟初始化定位

        // The update-check result arrives in getDataSuccessed under FLAG_UPDATE_CHECK, where it
        // decides whether to show the upgrade dialog.
        mUpdateController = new UpdateController(mHandler, FLAG_UPDATE_CHECK, new UpdateModel());
        mUpdateController.execute();
    }

    /**
     * Posts mDelayInitedLocation after delay milliseconds; it only starts a request if no manager
     * exists yet and no location is known.
     */
    public void startLocation(int delay) {
        mHandler.postDelayed(mDelayInitedLocation, delay);
    }
    /**
     * 侧滑菜单头像&未读消息
     */
    private void setMeViewContent()
    {
        // Signed in: the icon gets a badge when either stored unread count is nonzero (for example
        // 0 messages and 2 feedback replies shows the badge), and the drawer is unlocked. Signed
        // out: the icon changes and the drawer is locked closed so it cannot be swiped open.
        if (isCanOpenDrawer())
        {
            int unreadMessage = PreferenceUtils.instance().getInt("unread_message", 0);
            int unreadFeedback = PreferenceUtils.instance().getInt("unread_feedback", 0);
            if (0 == unreadMessage && 0 == unreadFeedback)
                ivMe.setImageResource(R.drawable.ic_me_selector);
            else
                ivMe.setImageResource(R.drawable.ic_me_msg_selector);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, mDrawerList);
        } else
        {
            ivMe.setImageResource(R.drawable.ic_me_sofa_selector);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mDrawerList);
        }
    }

    private boolean isCanOpenDrawer()
    {
        // Drawer access follows the stored login state only.
        return PreferenceUtils.instance().isLogin();
    }

    private UpdateController mUpdateController;
    // 拉取侧滑菜单数据
    private void onLoadDrawerData()
    {
        User user = PreferenceUtils.instance().getUser();
        if(null != user)
        {
            // The header background image is picked from the user id; the signed-out branch passes
            // 0.
            ivBgUc.setImageResource(UiHelper.getUserCenterBackgroundResId(user.id));
            String avatar = user.headurl;
            UiHelper.loadAvatar(ivAvatar, avatar);
            tvName.setText(user.name);

            //上传用户信息
            final FeedbackAgent agent = new FeedbackAgent(this);
            UserInfo info = agent.getUserInfo();
            if(null == info) info = new UserInfo();
            boolean isNeedUpdateUserInfo = false;
            Map<String,String> contact = info.getContact();
            if(null == contact) contact = new HashMap<String, String>();
            if(!contact.containsKey("uid")){
                contact.put("uid", Long.toString(user.id));
                isNeedUpdateUserInfo = true;
            }
            info.setContact(contact);

            Map<String,String> remark = info.getRemark();
            if(null == remark) remark = new HashMap<String, String>();
            if(!remark.containsKey("did")){
                remark.put("did", DeviceUtils.getDeviceId());
                isNeedUpdateUserInfo = true;
            }
            info.setRemark(remark);

            agent.setUserInfo(info);
            if(isNeedUpdateUserInfo){
                // The update call runs on a new thread so it does not block the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean result = agent.updateUserInfo();
                        LogUtils.d(TAG,"umeng feedback update user info result:" + result);
                    }
                }).start();
            }

            // 请求umeng同步数据
            Conversation conversation = agent.getDefaultConversation();
            // Syncs the default feedback conversation; new developer replies raise the stored
            // unread feedback count, which setMeViewContent then turns into the badge.
            conversation.sync(new SyncListener() {
                @Override
                public void onSendUserReply(List<Reply> list) {
                }

                @Override
                public void onReceiveDevReply(List<Reply> list) {
                    if (null != list) {
                        int sz = list.size();

                        // Adds the number of new replies to the stored count; for example 1 stored
                        // plus 3 received stores 4.
                        if (sz > 0) {
                            int feedbackCount = PreferenceUtils.instance().getInt("unread_feedback", 0);
                            feedbackCount += sz;
                            PreferenceUtils.instance().putInt("unread_feedback", feedbackCount);
                        }

                        // 刷新主界面
                        setMeViewContent();
                        // 刷新侧滑界面
                        mDrawerAdapter.notifyDataSetChanged();
                    }
                }
            });
        } else
        {
            ivBgUc.setImageResource(UiHelper.getUserCenterBackgroundResId(0));
        }
    }

    /**
     * The fragment gets a Bundle holding one entry, keyed by the tab key with the tab title as
     * value; the same key becomes the tab spec tag.
     */
    private void addTab(String tab, String title, Class fragment, int iconRes)
    {
        Bundle b = new Bundle();
        b.putString(tab, title);
        mTabHost.addTab(setIndicator(mTabHost.newTabSpec(tab), tab, title, iconRes), fragment, b);
    }

    /**
     * Builds the custom indicator view (icon and title) and tags it with the tab key so the touch
     * listener can find the fragment from the view.
     */
    public TabHost.TabSpec setIndicator(TabHost.TabSpec spec, String tab, String title, int resId)
    {
        View v = LayoutInflater.from(this).inflate(R.layout.item_tab, null);
        ImageView ivTab = (ImageView) v.findViewById(R.id.iv_tab);
        ivTab.setImageResource(resId);
        TextView tvTab = (TextView) v.findViewById(R.id.tv_tab);
        tvTab.setText(title);
        // 设置tag属性
        v.setTag(tab);
        return spec.setIndicator(v);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, so a login that happened on another screen is followed by a bind
        // attempt and an updated drawer state.
        onLoadData();
        // 设置侧滑视图内容
        setMeViewContent();
    }
    private void onLoadData()
    {
        if (mLoadDataRequired)
        {
            // The push bind is delayed by 3000 ms after resume rather than run during it.
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    toPushUserBind();
                }
            }, 3000);
        }
    }

    /**
     * Sends the bind request only when a push token is stored, the user is signed in and no bind
     * has been recorded; otherwise it logs which of those held.
     */
    protected void toPushUserBind()
    {
        // 若登录了，绑定用户推送token
        String pushToken = PreferenceUtils.instance().getString("push_token", "");
        boolean hasBind = PreferenceUtils.instance().getBoolean("push_user_bind", false);
        boolean isLogin = PreferenceUtils.instance().isLogin();
        if (!TextUtils.isEmpty(pushToken) && isLogin && !hasBind)
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put("push_name", "ixintui");
            params.put("push_token", pushToken);
            StatusModel model = new StatusModel("http://app.example/api/v1/push/user/bind");
            model.setReqAsPost();
            model.setParams(params);
            // The reply comes back in getDataSuccessed or getDataFailed under FLAG_PUSH_USER_BIND.
            StatusController controller = new StatusController(mHandler, FLAG_PUSH_USER_BIND, model);
            controller.execute();
        } else
        {
            LogUtils.e("push", "push token is " + (TextUtils.isEmpty(pushToken) ? "empty" : "set") + ", or has bind " + hasBind + ", or user is login " + isLogin);
        }
    }

    @Override
    protected void getDataSuccessed(int flag, Object object)
    {
        super.getDataSuccessed(flag, object);
        switch (flag)
        {
            case FLAG_PUSH_USER_BIND:
                mLoadDataRequired = true;
                // Storing the bind mark makes later calls to toPushUserBind skip the request.
                PreferenceUtils.instance().putBoolean("push_user_bind", true);
                break;
            case FLAG_FAKE_LOGIN:
                hideSavingDialog();
                ToastUtil.Long(R.string.login_success);
                UserValueObject uvo = (UserValueObject) object;
                if (null != uvo)
                {
                    // A login result only counts when it carries both a user and a token; the user
                    // and token are saved before the push bind runs, because toPushUserBind checks
                    // the stored login state.
                    if (uvo.hasUser() && uvo.hasToken())
                    {
                        User user = uvo.getUser();
                        // 将token保存，登录操作成功
                        PreferenceUtils.instance().setUser(user);
                        PreferenceUtils.instance().setToken(uvo.getToken());
                        toPushUserBind();
                        setMeViewContent();
                    }
                }
                break;
            case FLAG_UPDATE_CHECK:
                // The upgrade dialog is suppressed when there is no download url, when this
                // version was marked as skipped, or when "remind later" was pressed within the
                // last 24 hours (86,400,000 ms). For example, pressed at time T, a check at T plus
                // 10 hours stays silent and one at T plus 25 hours shows the dialog.
                final UpdateValueObject.UpdateResponse response = ((UpdateValueObject) object).updateResponse;
                long lasttime = PreferenceUtils.instance().getLong("update_remind_later", 0);
                if (TextUtils.isEmpty(response.url)
                        || response.ver.equalsIgnoreCase(PreferenceUtils.instance().getString("update_jump_version", ""))
                        || (0 != lasttime && System.currentTimeMillis() - lasttime <= 24 * 60 * 60 * 1000)) {
                    PreferenceUtils.instance().putBoolean("update", false);
                } else {

                    // Stores the update flag and url before showing the dialog, so they are saved
                    // even if the dialog is dismissed.
                    PreferenceUtils.instance().putBoolean("update", true);
                    PreferenceUtils.instance().putString("update_url", response.url);
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("软件升级").setMessage(response.message)
                            .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Downloading goes through UpdateService with the application
                                    // context.
                                    UpdateService.startService(getApplicationContext(),
                                            response.url);
                                }
                            })
                            .setNeutralButton("跳过", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Skipping stores this version, which the check above compares
                                    // case-insensitively.
                                    PreferenceUtils.instance().putString("update_jump_version"
                                            , response.ver);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("稍后提醒", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Remind-later stores the current time, which starts the
                                    // 24-hour quiet window.
                                    PreferenceUtils.instance().putLong("update_remind_later",
                                            System.currentTimeMillis());
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
                break;
        }
    }

    @Override
    protected void getDataFailed(int flag, int err, String errMsg)
    {
        super.getDataFailed(flag, err, errMsg);
        switch (flag)
        {
            case FLAG_PUSH_USER_BIND:
                // Other push-bind failure codes leave the bind unrecorded, so the next resume
                // tries again.
                if (-805 == err)
                { // 错误码-805也视为已绑定
                    mLoadDataRequired = true;
                    PreferenceUtils.instance().putBoolean("push_user_bind", true);
                }
                break;
            case FLAG_FAKE_LOGIN:
                hideSavingDialog();
                // Shows the error code in parentheses before the server message, for example
                // "(-1)" followed by the text.
                ToastUtil.Long("(" + err + ")" + errMsg);
                break;
        }
    }

    @Override
    protected void handleOtherThings(Message msg)
    {
        LogUtils.d(TAG, "handleOtherThings");
        switch (msg.what)
        {
            // Clears the stored account before refreshing views, so setMeViewContent sees the
            // signed-out state and locks the drawer.
            case FORCE_LOGOUT:
                PreferenceUtils.instance().clearAccount();

                // 设置主界面与侧滑界面视图，的未登录状态
                setMeViewContent();

                new AlertDialog.Builder(this)
                        .setMessage((String) msg.obj)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                // 当前在关注页时，刷新关注页
                                if (TAB_FOLLOW.equals(getCurrentTab())) {
                                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAB_FOLLOW);
                                    if (null != fragment && fragment instanceof OnTabClickListener)
                                        ((OnTabClickListener) fragment).onTabClick();
                                }
                            }
                        })
                        .create().show();
                break;
            case PUSH:
                // A push adds msg.arg1 to the stored unread messages, for example 3 stored plus
                // arg1 of 2 stores 5, and shows the badge right away.
                ivMe.setImageResource(R.drawable.ic_me_msg_selector);
                int unread = PreferenceUtils.instance().getInt("unread_message", 0);
                PreferenceUtils.instance().putInt("unread_message", msg.arg1 + unread);
                mDrawerAdapter.notifyDataSetChanged();
                break;
            default:
                // 调用基类的处理，
                super.handleOtherThings(msg);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a login or settings screen that returns RESULT_OK refreshes the drawer state here;
        // every other result, including those two codes without RESULT_OK, is passed to the
        // current tab's fragment.
        if ((REQUEST_CODE_LOGIN == requestCode || REQUEST_CODE_SETTING == requestCode)
                && RESULT_OK == resultCode)
        {
            // 刷新侧滑菜单与头像状态
            setMeViewContent();

            if (TAB_FOLLOW.equals(getCurrentTab()))
            {
                Fragment fragment = findFragmentByTag(getCurrentTab());
                // 如果登陆后，在关注页面直接刷新关注数据，并通知更新
                if (null != fragment)
                {
                    // On the follow tab, old data is cleared before the tab is refreshed, so
                    // content from the previous login state is not kept.
                    if (fragment instanceof FollowFragment)
                        ((FollowFragment) fragment).clearData();
                    // 再通知刷新当前页面
                    if (fragment instanceof OnTabClickListener)
                        ((OnTabClickListener) fragment).onTabClick();
                }
            }
        } else
        {
            Fragment fragment = findFragmentByTag(getCurrentTab());
            if (null != fragment)
                fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns the tab key of the selected tab, which also serves as that fragment's tag.
     */
    private String getCurrentTab()
    {
        return mTabHost.getCurrentTabTag();
    }

    private Fragment findFragmentByTag(String tab)
    {
        return getSupportFragmentManager().findFragmentByTag(tab);
    }

    /**
     * Implemented by tab fragments that react when their tab is tapped again, when a tab is chosen
     * through an intent, or after a login change.
     */
    public interface OnTabClickListener
    {
        public void onTabClick();
    }
    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy()");
        // The manager only exists if a location request was started, hence the null check.
        if(null!=mLocationManager){
            mLocationManager.stop();
        }

        super.onDestroy();
    }

    private long firstClickTime = 0;
    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer and does nothing else.
        if (mDrawerLayout.isDrawerOpen(mDrawerList))
        {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else
        {
            long secondTime = System.currentTimeMillis();
            // A second press within 2000 ms exits. Starting from 0, the first press is always
            // outside the window and shows the hint; for example presses at 10,000 and 11,500 ms
            // exit, while a second press at 12,500 ms shows the hint again and restarts the
            // window.
            if (secondTime - firstClickTime > 2000)
            {
                ToastUtil.Short("再按一次退出程序...");
                firstClickTime = secondTime;
            } else
            {
                // Forces the statistics report, then finishes the activity 500 ms later through
                // the handler instead of at once.
                StatSDK.forceReport(this);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 500);
            }
        }
    }

    @Override
    public void onTabChanged(String tag)
    {
        // All flags are cleared first so at most one stays true, the one for the tag just
        // selected.
        hotTabChanged = false;
        channelTabChanged = false;
        nearbyTabChanged = false;
        followTabChanged = false;

        if (!TextUtils.isEmpty(tag))
        {
            if (tag.equals(TAB_HOT))
                hotTabChanged = true;
            else if (tag.equals(TAB_CHANNEL))
                channelTabChanged = true;
            else if (tag.equals(TAB_NEARBY))
                nearbyTabChanged = true;
            else if (tag.equals(TAB_FOLLOW))
            {
                followTabChanged = true;
                // Choosing the follow tab while signed out opens login; the result returns to
                // onActivityResult under REQUEST_CODE_LOGIN.
                if (!PreferenceUtils.instance().isLogin()){
                    // 未登录直接跳转登录页
                    UiHelper.toLogin(getActivity(), REQUEST_CODE_LOGIN);
                }
            }
        }

        // The line under the header is hidden only on the channel tab.
        lineHeaderBottom.setVisibility(channelTabChanged?View.GONE:View.VISIBLE);
    }

    /**
     * Run from startLocation; it starts a request only when neither a manager nor a known location
     * exists, so repeated posts do not create a second manager.
     */
    private Runnable mDelayInitedLocation = new Runnable() {
        @Override
        public void run() {
            // 尚未定位时，初始化定位管理并开始定位
            if (null == mLocationManager) {
                if (null == mLocation) {
                    mLocationManager = NearbyEngine.instance().getLastLocationManager();
                    mLocationManager.getLocation(MainActivity.this);
                }
            }
        }
    };

    @Override
    public void onLocation(int locType, double latitude, double longtitude, String district, String city)
    {
        LogUtils.d("location type:"+locType);
        LogUtils.d("location latitude:"+latitude);
        LogUtils.d("location longtitude:"+longtitude);
        LogUtils.d("location district:"+district);
        LogUtils.d("location city:"+city);

        // Only types 161 and 0 are written to local storage, a subset of the types treated as
        // success below.
        if (locType == 161 || locType == 0)
            NearbyEngine.saveLastLocationToLocal(latitude, longtitude);

        // 定位成功
        if (locType == 61 || locType == 65 || locType == 66 || locType == 68 || locType == 161 || locType == 0)
        {
            // On success the location is filled in, this callback is removed from the manager, the
            // result is shared through LocationCache, and the nearby tab is told if it is on
            // screen.
            if (null == mLocation)
                mLocation = new LocationCache.Location();

            mLocation.latitude = latitude;
            mLocation.longitude = longtitude;
            mLocation.city = city;
            mLocation.code = locType;
            mLocation.district = district;
            mLocationManager.remove(this);
            LocationCache.getInstance().setLocation(mLocation);

            notifyNearbyReceiveLocationData();
        } else
        {
            // On failure the manager is switched on each attempt. The first failure raises the
            // count to 1 and requests again from the new manager; the second raises it to 2,
            // resets it to 0 and falls back to the saved position.
            ++mFetchLocationFailedCount;
            // 定位失败，切换定位管理器
            mLocationManager = NearbyEngine.instance().changeLocationMgr(mLocationManager);
            if (mFetchLocationFailedCount >= 2)
            {
                mFetchLocationFailedCount = 0;
                // 定位失败后，直接载入本地保存的定位信息
                Pair<Double, Double> localLocation = NearbyEngine.getLastSavedPosition(true);
                if (null != localLocation)
                {
                    if (null == mLocation)
                        mLocation = new LocationCache.Location();
                    // The fallback sets only latitude and longitude; it does not update
                    // LocationCache or notify the nearby tab.
                    mLocation.latitude = localLocation.first;
                    mLocation.longitude = localLocation.second;
                }
            } else
            {
                int ret = mLocationManager.getLocation(this);
                LogUtils.d("ret:" + ret);
                // A return value of 6 from getLocation schedules one more request on the same
                // manager 2000 ms later.
                if (6 == ret)
                {
                    // 延迟重试
                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mLocationManager.getLocation(MainActivity.this);
                        }
                    }, 2000);
                }
            }
        }
    }
    /**
     * Index 2 is the nearby tab from the order in initData; its fragment is refreshed only if it
     * is the tab on screen.
     */
    private void notifyNearbyReceiveLocationData()
    {
        if(null!=mTabHost){

            if(mTabHost.getCurrentTab()==2){
                Fragment fragment = findFragmentByTag(TAB_NEARBY);
                if(null!=fragment&&fragment instanceof NearbyFragment){
                   ((NearbyFragment)fragment).updateLocationDataAndForceRefresh();

                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_up:
                // Signed in, the "me" button toggles the drawer; signed out, it opens login
                // instead.
                if (isCanOpenDrawer())
                {
                    if (mDrawerLayout.isDrawerOpen(mDrawerList))
                        mDrawerLayout.closeDrawer(mDrawerList);
                    else
                        mDrawerLayout.openDrawer(mDrawerList);
                } else
                {
                    toLogin();
                }
                break;
            case R.id.iv_logo:
                // Logo taps are only counted when the configured channel is "ye".
                String channel = ConfigManager.getInstance().getChannel();
                if(!TextUtils.isEmpty(channel)
                        && "ye".equals(channel)){
                    long now = System.currentTimeMillis();
                    // Each tap within 200 ms of the last adds one; the third tap in such a burst
                    // (count 2) opens the login dialog and resets the count.
                    if (now - lastQuickClickTime > 200) {
                        quickClickTimes = 0;
                    } else {
                        ++quickClickTimes;
                        if (quickClickTimes >= 2) {
                            quickClickTimes = 0;
                            showFakeLoginDialog();
                        }
                    }
                    lastQuickClickTime = now;
                }
                break;
            case R.id.iv_action: {
                StatSDK.onEvent(this, "camera_click","");
                // Recording video needs a signed-in user; otherwise login opens.
                if(UiHelper.isLogin()){

                    Intent intent = new Intent(this,VideoRecordActivity.class);
                    this.startActivity(intent);
                }else {
                    toLogin();
                }
            }

            break;
            case R.id.ll_uc_header:
                mDrawerLayout.closeDrawer(mDrawerList);
                UiHelper.toUserPage(this);
                break;
        }
    }

    /**
     * Asks for a user id and requests a token for it; the result is handled under FLAG_FAKE_LOGIN,
     * which saves the user and token.
     */
    private void showFakeLoginDialog(){
        View editView = View.inflate(this,R.layout.item_fake_login,null);
        final EditText etUserId = (EditText)editView.findViewById(R.id.et_user_id);
        etUserId.requestFocus();
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("登录")
                .setView(editView)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 准备登录
                        String userId = etUserId.getText().toString();
                        // An empty id only shows a toast; the button press still closes the
                        // dialog, so the user must tap the logo again.
                        if (TextUtils.isEmpty(userId)) {
                            ToastUtil.Short("用户id不能为空");
                        } else {
                            // 执行登录请求
                            String url = String.format("http://app.example/api/v1/user/%1$s/token", userId);
                            StatusReqAction reqAction = new StatusReqAction(url);
                            reqAction.setAsGetMethod();
                            UserModel model = new UserModel(reqAction);
                            UserController controller = new UserController(mHandler, FLAG_FAKE_LOGIN, model);
                            controller.execute();
                            // The saving dialog is hidden again in both the success and the
                            // failure handler for FLAG_FAKE_LOGIN.
                            showSavingDialog(R.string.login_processing);
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();
    }
    /**
     * 跳转用户登录
     */
    private void toLogin()
    {
        // Uses REQUEST_CODE_LOGIN so a successful login refreshes the drawer and the follow tab in
        // onActivityResult.
        UiHelper.toLogin(this, REQUEST_CODE_LOGIN);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MENU:
                // The menu key toggles the drawer and consumes the event only when signed in;
                // otherwise it falls through to the default handling.
                if (isCanOpenDrawer())
                {
                    if (mDrawerLayout.isDrawerOpen(mDrawerList))
                        mDrawerLayout.closeDrawer(mDrawerList);
                    else
                        mDrawerLayout.openDrawer(mDrawerList);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
