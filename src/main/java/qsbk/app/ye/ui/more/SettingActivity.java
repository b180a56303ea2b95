/*
 * Settings screen with rows for binding an account, feedback, rating the app in a market, starting
 * an update download, clearing the cache and logging out, plus a push toggle and a version label.
 * Flags and values live in PreferenceUtils, read on setup and written on change. One
 * CacheLocalAction instance first measures the cache size on a worker thread and is later switched
 * to deletion. Logout asks for confirmation, sends a request that reports back through mHandler
 * with FLAG_LOGOUT, and clears the local account on both success and failure.
 */
package qsbk.app.ye.ui.more;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.fb.FeedbackAgent;

import qsbk.app.ye.ConfigManager;
import qsbk.app.ye.R;
import qsbk.app.ye.controller.StatusController;
import qsbk.app.ye.localization.CacheLocalAction;
import qsbk.app.ye.localization.ILocalListener;
import qsbk.app.ye.localization.LocalTask;
import qsbk.app.ye.model.StatusModel;
import qsbk.app.ye.network.update.UpdateService;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.ui.user.BindAccountActivity;
import qsbk.app.ye.ui.widget.switchbutton.SwitchButton;
import qsbk.app.ye.util.DeviceUtils;
import qsbk.app.ye.util.FileUtils;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.ToastUtil;
import qsbk.app.ye.util.UiHelper;

public class SettingActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = SettingActivity.class.getSimpleName();
    /**
     * The only request flag this screen handles, matched in getDataSuccessed and getDataFailed.
     */
    private static final int FLAG_LOGOUT = 0;

    private RelativeLayout rlBindAccount;
    private RelativeLayout rlShits;
    private RelativeLayout rlPraise;
    private RelativeLayout rlCheckUpdate;
    private RelativeLayout rlClearCache;
    private RelativeLayout rlLogout;

    private SwitchButton mSwitch;

    private TextView mUpdateTV;
    private TextView tvClearCache;
    private TextView tvVersion;

    /**
     * The same instance serves both the size calculation in initData and the deletion in
     * doClearCache.
     */
    private CacheLocalAction mCacheLocalAction;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.setting_title));
        rlBindAccount = (RelativeLayout)findViewById(R.id.rl_bind_account);
        mSwitch = (SwitchButton)findViewById(R.id.switchView);
        rlShits = (RelativeLayout)findViewById(R.id.rl_shits);
        rlPraise = (RelativeLayout)findViewById(R.id.rl_praise);
        rlCheckUpdate = (RelativeLayout)findViewById(R.id.rl_check_update);
        mUpdateTV = (TextView)findViewById(R.id.update);
        rlClearCache = (RelativeLayout)findViewById(R.id.rl_clear_cache);
        tvClearCache = (TextView)findViewById(R.id.tv_clear_cache);
        rlLogout = (RelativeLayout)findViewById(R.id.rl_logout);
        tvVersion = (TextView)findViewById(R.id.tv_version);
    }

    @Override
    protected void initData() {
        rlBindAccount.setOnClickListener(this);
        rlShits.setOnClickListener(this);
        rlPraise.setOnClickListener(this);
        rlCheckUpdate.setOnClickListener(this);
        rlClearCache.setOnClickListener(this);
        rlLogout.setOnClickListener(this);

        // The "update" flag chooses the row label here and also decides whether doCheckUpdate does
        // anything.
        if(PreferenceUtils.instance().getBoolean("update",false)){
            mUpdateTV.setText("抢先体验最新版，Yeah！");
        }else{
            mUpdateTV.setText("已是最新版本哦");
        }

        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.instance().putBoolean("push_on",isChecked);
            }
        });

        // Push defaults to on when nothing has been stored yet.
        mSwitch.setChecked(PreferenceUtils.instance().getBoolean("push_on",true));

    /* 保持同步 */
        FeedbackAgent agent = new FeedbackAgent(this);
        agent.sync();

        mCacheLocalAction = new CacheLocalAction(CacheLocalAction.ACTION_CACULATE_SIZE);
        mCacheLocalAction.addLocalListener(new ILocalListener() {
            @Override
            public void onSucessInSdcard(Object value) {
                if(value != null){
                   // The value is treated as a byte count. For example, 1572864 bytes / 1024 /
                   // 1024 gives 1.50, shown as "1.50 M".
                   final long size = (Long)value;
                    LogUtils.d(TAG,"size:" + size);
                    // The callback may run on the worker thread started below, so the label update
                    // is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvClearCache.setText(String.format("%.2f",size/1024f/1024f) + " M");
                        }
                    });
                }
            }

            @Override
            public void onFailInSdcard(String err) {

            }
        });
        new Thread(new LocalTask(mCacheLocalAction)).start();

        // This fallback is shown when the package lookup throws NameNotFoundException.
        String version = "1.0.0";
        try {
            version = DeviceUtils.getAppVersion();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String channel = ConfigManager.getInstance().getChannel();
        String buildVersion = ConfigManager.getInstance().getConfig(ConfigManager.KEY_BUILD_VERSION);

        StringBuffer versionInfo = new StringBuffer();
        // Builds the version, a line break, then the build version and channel joined by "_".
        versionInfo.append(version).append("\n").append(buildVersion).append("_").append(channel);

        String qsbkBrowserFlag = "ye";
        // Only for the "ye" channel (case-insensitive), the push token, user id and device id are
        // appended as extra lines.
        if(qsbkBrowserFlag.equalsIgnoreCase(channel)) {
            versionInfo.append("\n").append("pushToken:").append(PreferenceUtils.instance().getString("push_token",""));
            versionInfo.append("\n").append("userId:").append(PreferenceUtils.instance().getUserId());
            versionInfo.append("\n").append("did:").append(DeviceUtils.getDeviceId());
        }
        tvVersion.setText(getString(R.string.setting_version, versionInfo.toString()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_bind_account:
                toBindAccount();
                break;
            case R.id.rl_shits:
                toFeedback();
                break;
            case R.id.rl_praise:
                doPraise();
                break;
            case R.id.rl_check_update:
                doCheckUpdate();
                break;
            case R.id.rl_clear_cache:
                doClearCache();
                break;
            case R.id.rl_logout:
                toLogout();
                break;
            default:
                break;
        }

    }

    private void doClearCache() {
        // The label and the toast are set right away without waiting for the deletion thread.
        tvClearCache.setText("0 M");
        mCacheLocalAction.setAction(CacheLocalAction.ACTION_DELETE);
        mCacheLocalAction.setAutoClear(false);
        new Thread(new LocalTask(mCacheLocalAction)).start();

        ToastUtil.Short(R.string.setting_clear_cache_success);
    }

    private void doCheckUpdate() {
        // When the "update" flag is false the tap does nothing; otherwise the download service
        // starts with the stored URL, which defaults to "".
        if(PreferenceUtils.instance().getBoolean("update",false)){
            UpdateService.startService(getApplicationContext(),PreferenceUtils.instance().getString("update_url",""));
            mUpdateTV.setText("下载中...");
        }
    }

    private void doPraise() {
        try{
            Uri uri = Uri.parse("market://details?id=qsbk.app.ye");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }catch (ActivityNotFoundException e){
            ToastUtil.Long(R.string.setting_thank_praise);
        }
    }

    private void toFeedback() {
        UiHelper.toFeedback(this);
    }


    private void toBindAccount() {
        Intent intent = new Intent();
        intent.setClass(this,BindAccountActivity.class);
        startActivity(intent);
    }

    private void toLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.setting_logout_hint)
        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StatusModel statusModel = new StatusModel("http://app.example/api/v1/user/logout");
                // The response comes back on mHandler tagged FLAG_LOGOUT, and the saving dialog
                // shown next is hidden in doLogout.
                StatusController statusController = new StatusController(mHandler,FLAG_LOGOUT, statusModel);
                statusController.execute();
                showSavingDialog(R.string.setting_logout_processing);
            }
        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Success and failure both end in doLogout, so the local logout happens whatever the server
     * replies.
     */
    @Override
    protected void getDataSuccessed(int flag, Object object) {
        super.getDataSuccessed(flag, object);
        switch (flag){
            case FLAG_LOGOUT:
                doLogout();
                break;
        }
    }

    @Override
    protected void getDataFailed(int flag, String errMsg) {
        super.getDataFailed(flag, errMsg);
        switch (flag){
            case FLAG_LOGOUT:
                doLogout();
                break;
        }
    }

    private void doLogout() {
        hideSavingDialog();
        // Clears the stored account and the "follow" cache file, then reports RESULT_OK to the
        // caller before finishing.
        PreferenceUtils.instance().clearAccount();
        FileUtils.deletCacheDataFile("follow");
        setResult(RESULT_OK);
        finish();
    }
}
