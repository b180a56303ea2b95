/*
 * Builds a grid of share targets for the serialized object passed in the "obj" extra and routes a
 * tapped cell to WeChat, QQ or Qzone, Weibo, the clipboard, a local save or the system chooser.
 * Subclasses supply every text, link, picture and id through the abstract getters, and this class
 * assembles them into each SDK's request. The icon list and the title list are filled in step by
 * addTarget and read by both the adapter and onItemClick through the same position. Shares that a
 * target app accepts go through onShared, and QQ results that come back through onActivityResult
 * reach the same listener that the direct QQ call uses.
 */
package qsbk.app.ye.ui.share;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytatro.statsdk.StatSDK;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.StatusController;
import qsbk.app.ye.model.StatusModel;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.util.ToastUtil;

/**
 * Share sheet for the object in the "obj" extra. A share that the target app accepts is counted
 * (a forward report for a video) and the result becomes RESULT_OK.
 */
public abstract class ShareActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * App id passed to both WXAPIFactory.createWXAPI and registerApp on each WeChat share, so both
     * calls use the same value.
     */
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Key used to create the Weibo share API in initData and to build the AuthInfo for each Weibo
     * request.
     */
    private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
    /**
     * Request flag given to StatusController together with mHandler for the forward report posted
     * from onShared.
     */
    private static final int FLAG_REPORT_SHARE = 1234;

    /**
     * Object being shared, read in initData; subclasses cast it in their getters, and its type
     * decides whether the save target and the forward report apply.
     */
    protected Object obj;
    protected IWeiboShareAPI mSinaWeiboShareAPI;

    /**
     * Icon resource ids in grid order. Besides drawing the cell, each id is the key that
     * onItemClick switches on, so a target's icon and its action change together.
     */
    private List<Integer> mIcons = new ArrayList<Integer>();
    /**
     * Titles at the same positions as mIcons; addTarget is the only writer of either list, which
     * keeps the two lists the same length.
     */
    private List<String> mTitles = new ArrayList<String>();

    /**
     * Receives the QQ and Qzone result, both from the Tencent SDK call and through
     * onActivityResult. Only a completed share is counted and closes the sheet; an error shows a
     * toast and leaves the sheet open for another target, and a cancel does nothing.
     */
    private IUiListener mQQListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            onShared("qq");
            finish();
        }

        @Override
        public void onError(UiError uiError) {
            ToastUtil.Short("分享失败");
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * Picture link, given to QQ as a single string and to Qzone as a one-element list.
     */
    protected abstract String getSharePicUrl();

    /**
     * Description text sent with the caption to WeChat and QQ.
     */
    protected abstract String getShareContent();

    /**
     * Complete text for Weibo and the system chooser, which get no separate link or title field
     * here.
     */
    protected abstract String getShareText();

    protected abstract String getShareUrl();

    /**
     * Title for WeChat and QQ messages, and the clip label when copying the link.
     */
    protected abstract String getShareCaption();

    /**
     * Id sent with every stat event and, for an Article, placed in the forward report path.
     */
    protected abstract long getShareObjId();

    /**
     * Stat event id under which each share type is logged.
     */
    protected abstract String getShareStatEventId();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share;
    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        // Must run before the targets are added, since the Article check below reads obj.
        obj = getIntent().getSerializableExtra("obj");
        // Created and registered once per screen and kept in a protected field, unlike the WeChat
        // and QQ clients, which are created on each tap.
        mSinaWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, WEIBO_APP_KEY);
        mSinaWeiboShareAPI.registerApp();

        // Cells appear in the order they are added. The save cell is added before "More" only for
        // an Article, so the positions after it shift and must not be hard-coded.
        addTarget(R.drawable.share_item_wechat, getString(R.string.wechat));
        addTarget(R.drawable.share_item_wechat_timeline, getString(R.string.wechatmoments));
        addTarget(R.drawable.share_item_qq, getString(R.string.qq));
        addTarget(R.drawable.share_item_qzone, getString(R.string.qzone));
        addTarget(R.drawable.share_item_sina, getString(R.string.sinaweibo));
        addTarget(R.drawable.share_item_copy, "复制链接");
        // Only a video can be saved to the local favourites.
        if (obj instanceof Article) {
            addTarget(R.drawable.share_item_save, "保存到本地");
        }
        addTarget(R.drawable.share_item_more, "更多");

        // The adapter and the click handler both read the lists filled above, so the grid is wired
        // only after every target has been added.
        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(new ShareAdapter());
        grid.setOnItemClickListener(this);
    }

    private void addTarget(int iconResId, String title) {
        mIcons.add(iconResId);
        mTitles.add(title);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatches on the icon at the tapped position rather than on the position itself,
        // because the optional save cell moves the positions of the later cells.
        switch (mIcons.get(position)) {
            case R.drawable.share_item_wechat:
                // Chat and Moments use the same sender; only the scene differs.
                shareToWechat(SendMessageToWX.Req.WXSceneSession);
                break;
            case R.drawable.share_item_wechat_timeline:
                shareToWechat(SendMessageToWX.Req.WXSceneTimeline);
                break;
            case R.drawable.share_item_qq:
                // false selects QQ and true selects Qzone; the flag changes only how the picture
                // is passed and which SDK call is made.
                shareToQQ(false);
                break;
            case R.drawable.share_item_qzone:
                shareToQQ(true);
                break;
            case R.drawable.share_item_sina:
                shareToSina();
                break;
            case R.drawable.share_item_copy: {
                // Puts the share URL on the clipboard with the caption as its label. Like More,
                // this closes the sheet without calling onShared, so no stat event is sent and the
                // result is not set.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(getShareCaption(), getShareUrl()));
                ToastUtil.Short(R.string.share_copy_success);
                finish();
            }
            break;
            case R.drawable.share_item_save:
                shareToSave();
                break;
            case R.drawable.share_item_more: {
                // Hands the share text to any app that accepts plain text through the system
                // chooser and closes right away, since no answer comes back to this screen.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getShareText());
                startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
                finish();
            }
            break;
        }
    }

    /**
     * The default save only logs a "save" stat event. It neither closes the sheet nor sets a
     * result, and subclasses may override it.
     */
    protected void shareToSave() {
        StatSDK.onEvent(this, getShareStatEventId(), Long.toString(getShareObjId()), "save", "", "");
    }

    private void shareToWechat(int scene) {
        // A new client is made and registered on every tap. If WeChat is missing, a toast is shown
        // and the sheet stays open.
        IWXAPI wechat = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID);
        wechat.registerApp(WECHAT_APP_ID);
        if (!wechat.isWXAppInstalled()) {
            ToastUtil.Short(R.string.wechat_client_inavailable);
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = getShareUrl();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getShareCaption();
        msg.description = getShareContent();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction tag of this request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        // WeChat answers through WXEntryActivity, so the sheet closes once WeChat took the request.
        if (wechat.sendReq(req)) {
            onShared("wx");
            finish();
        }
    }

    private void shareToSina() {
        // Weibo gets a text-only message built from getShareText, with no link or picture object
        // attached.
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        textObject.text = getShareText();
        weiboMessage.textObject = textObject;
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        AuthInfo authInfo = new AuthInfo(this, WEIBO_APP_KEY, "http://api.example/api/v1/user/signup", "");
        // The stored token goes with the request. The listener's onComplete saves the token parsed
        // from the returned bundle in its place for later shares.
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(getApplicationContext());
        // Weibo's answer comes back to this screen through onNewIntent, so it stays open.
        if (mSinaWeiboShareAPI.sendRequest(this, request, authInfo, accessToken.getToken(), new WeiboAuthListener() {
            @Override
            public void onWeiboException(WeiboException e) {
            }

            @Override
            public void onComplete(Bundle bundle) {
                AccessTokenKeeper.writeAccessToken(getApplicationContext(), Oauth2AccessToken.parseAccessToken(bundle));
            }

            @Override
            public void onCancel() {
            }
        })) {
            // Counted as soon as the SDK accepts the request, before any answer from Weibo
            // arrives.
            onShared("wb");
        }
    }

    private void shareToQQ(boolean qzone) {
        // A new Tencent instance is created per tap. Its listener is the shared mQQListener, so
        // results that arrive through onActivityResult reach the same handler.
        Tencent tencent = Tencent.createInstance("YOUR_QZONE_APP_ID", this);
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", getShareCaption());
        bundle.putString("summary", getShareContent());
        bundle.putString("targetUrl", getShareUrl());
        bundle.putString("appName", getString(R.string.app_name));
        // Qzone takes its picture as a string list under imageUrl, while QQ takes a single string
        // under the same key.
        if (qzone) {
            ArrayList<String> urls = new ArrayList<String>();
            urls.add(getSharePicUrl());
            bundle.putStringArrayList("imageUrl", urls);
            tencent.shareToQzone(this, bundle, mQQListener);
        } else {
            bundle.putString("imageUrl", getSharePicUrl());
            tencent.shareToQQ(this, bundle, mQQListener);
        }
    }

    /**
     * Counts a share: a stat event, for a video a forward report as PublishActivity sends it,
     * and RESULT_OK for the caller.
     */
    private void onShared(String shareType) {
        // Called for WeChat, QQ, Qzone and Weibo with the types "wx", "qq" and "wb"; QQ and Qzone
        // both report "qq".
        long id = getShareObjId();
        StatSDK.onEvent(this, getShareStatEventId(), Long.toString(id), shareType, "", "");
        // Only an Article gets a server forward report: a POST to its forward path with the share
        // type as a parameter, answered to mHandler under FLAG_REPORT_SHARE.
        if (obj instanceof Article) {
            StatusModel model = new StatusModel(String.format("http://api.example/api/v1/pic/%1$s/forward", id));
            model.setReqAsPost();
            model.setParams(new Pair<String, String>("type", shareType));
            new StatusController(mHandler, FLAG_REPORT_SHARE, model).execute();
        }
        // The caller sees RESULT_OK only after at least one counted share; copy, More, save and
        // cancel leave the default result.
        setResult(RESULT_OK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the returned intent to the Tencent SDK so the QQ or Qzone outcome reaches
        // mQQListener.
        Tencent.onActivityResultData(requestCode, resultCode, data, mQQListener);
    }

    /**
     * Grid adapter over the two parallel lists; getItem returns the title and the item id is the
     * position.
     */
    private class ShareAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mIcons.size();
        }

        @Override
        public Object getItem(int position) {
            return mTitles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when one is given and sets both icon and title again, since a
            // reused cell still shows another target.
            if (convertView == null) {
                convertView = View.inflate(ShareActivity.this, R.layout.item_share, null);
            }
            ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(mIcons.get(position));
            ((TextView) convertView.findViewById(R.id.title)).setText(mTitles.get(position));
            return convertView;
        }
    }
}
