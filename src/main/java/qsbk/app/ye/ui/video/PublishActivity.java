/*
 * Publishes a recorded video with a short description, then shares it to WeChat Moments, Weibo or
 * QQ Zone. initData reads the video path from the intent and builds the cover bitmaps. A publish
 * tap shows a progress dialog, then asks the server for an upload key and token. The flag-0 result
 * starts the file upload, which updates the dialog as it goes. On success, an Article is built
 * from the reply and share runs after a server-given delay. Each share step sets a pending flag,
 * and onRestart clears it and moves to the next checked platform in WeChat, Weibo, QQ order until
 * the activity finishes.
 */
package qsbk.app.ye.ui.video;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytatro.statsdk.StatSDK;
import com.sina.weibo.sdk.api.ImageObject;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.StatusController;
import qsbk.app.ye.model.BaseValueObject;
import qsbk.app.ye.model.StatusModel;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.Share;
import qsbk.app.ye.network.qiniu.IUploadListener;
import qsbk.app.ye.network.qiniu.NormalUpload;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.ui.nearby.api.LocationCache;
import qsbk.app.ye.ui.share.AccessTokenKeeper;
import qsbk.app.ye.util.KeyBoardUtils;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.TextLengthFilter;
import qsbk.app.ye.util.TimeDelta;
import qsbk.app.ye.util.ToastUtil;

/**
 * Server replies come back by flag. uploadVideo builds its controller with mHandler and flag 0,
 * and getDataSuccessed acts only on that flag.
 */
public class PublishActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = PublishActivity.class.getSimpleName();

    /**
     * Passed to shareNext to name the platform the user just came back from. They are compared
     * with ==, not used as bit masks, so FLAG_QZONE equalling FLAG_WECHAT | FLAG_SINA has no
     * effect.
     */
    public static final int FLAG_WECHAT           = 0x01;
    public static final int FLAG_SINA             = 0x02;
    public static final int FLAG_QZONE            = 0x03;

    private ImageView mCoverIV;
    private EditText mDesET;
    private TextView mPublishTV;
    private CheckedTextView mShareWeiXinIV;
    private CheckedTextView mShareWeiBoIV;
    private CheckedTextView mShareQQIV;

    private LinearLayout mShareWeiXinLL;
    private LinearLayout mShareWeiBoLL;
    private LinearLayout mShareQQLL;

    /**
     * The micro thumbnail, or a first frame if none could be made, is used as the cover and as the
     * WeChat thumbnail. It is also the Weibo image when sinaShareBitmap is null.
     */
    private Bitmap thumbBitmap;
    private Bitmap sinaShareBitmap;
    private String mFilePath;
    /**
     * Set by crop to the same value as mFilePath, and read by the upload in getDataSuccessed.
     */
    private String mFileDestPath;
    private Article mArticle;
    private String mVideoFrom;
    /**
     * Counts publish taps in this activity instance and is sent with publish_video_info, so a
     * value of 2 means one earlier attempt before the one that succeeded.
     */
    private int mUploadCount = 0;

    private ProgressDialog progressDialog;

    /**
     * Set when a share app is launched and cleared in onRestart. At most one is set at a time,
     * because share and shareNext start only one platform per step.
     */
    private boolean shareToWechat = false;
    private boolean shareToSina = false;
    private boolean shareToQzone = false;

    /**
     * Timings are in the units TimeDelta.getDelta returns, measured from crop. Example: crop at 0,
     * uploadVideo at 5, token at 305, success at 2305 gives mCropTime 5, mGetTokenTime 300 and
     * upload time 2000.
     */
    private TimeDelta mDelta = null;
    private long mCropTime = 0;
    private long mGetTokenTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on so it does not turn off while a long upload is running.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_publish;
    }

    @Override
    protected void initView() {
        findViewById(R.id.iv_up).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText("发布视频");

        mCoverIV = (ImageView) findViewById(R.id.cover);
        mDesET = (EditText) findViewById(R.id.description);

        mShareWeiXinIV = (CheckedTextView) findViewById(R.id.weixin);
        mShareWeiBoIV = (CheckedTextView) findViewById(R.id.weibo);
        mShareQQIV = (CheckedTextView) findViewById(R.id.qq);

        mPublishTV = (TextView) findViewById(R.id.publish);
        mPublishTV.setOnClickListener(this);

        mShareWeiXinLL = (LinearLayout) findViewById(R.id.ll_weixin);
        mShareWeiXinLL.setOnClickListener(this);

        mShareWeiBoLL = (LinearLayout) findViewById(R.id.ll_weibo);
        mShareWeiBoLL.setOnClickListener(this);

        mShareQQLL = (LinearLayout) findViewById(R.id.ll_qq);
        mShareQQLL.setOnClickListener(this);

        // Passes a limit of 72 and the too-long message to TextLengthFilter. How the length is
        // counted is decided by that filter.
        InputFilter[] filters = {new TextLengthFilter(72, R.string.publish_title_too_long)};
        mDesET.setFilters(filters);

        // 监听屏幕的触摸事件
        findViewById(R.id.scrollview).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideInputBox();
                return true;
            }
        });
    }

    @Override
    protected void initData() {

        Intent intent = getIntent();
        mVideoFrom = intent.getStringExtra("video_from");
        mFilePath = intent.getStringExtra("video_path");

        // The path comes from the "video_path" extra with no check. createVideoThumbnail returns
        // null when it cannot read the file, and the fallback below covers that case.
        thumbBitmap = ThumbnailUtils.createVideoThumbnail(mFilePath, MediaStore.Images.Thumbnails.MICRO_KIND);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(mFilePath);
        // The time is in microseconds, so this asks for the frame at the very start; with the
        // default option, the retriever returns a sync frame near that time.
        sinaShareBitmap = retriever.getFrameAtTime(1);

        if (thumbBitmap == null){
            thumbBitmap = retriever.getFrameAtTime(1);
        }
        // release is wrapped because its signature declares IOException. A failure is only
        // printed, and the bitmaps already taken stay valid.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mCoverIV.setImageBitmap(thumbBitmap);
    }

    @Override
    public void onClick(View v) {

        // The three ll_ cases only toggle the check marks. share and shareNext read them after the
        // upload, so changing them during the upload changes which platforms get shared.
        switch (v.getId()){

            case R.id.iv_up:
                finish();
                break;

            case R.id.ll_weixin:
                if (mShareWeiXinIV.isChecked()) {
                    mShareWeiXinIV.setChecked(false);
                } else {
                    mShareWeiXinIV.setChecked(true);
                }
                break;

            case R.id.ll_weibo:
                if (mShareWeiBoIV.isChecked()) {
                    mShareWeiBoIV.setChecked(false);
                } else {
                    mShareWeiBoIV.setChecked(true);
                }
                break;

            case R.id.ll_qq:
                if (mShareQQIV.isChecked()) {
                    mShareQQIV.setChecked(false);
                } else {
                    mShareQQIV.setChecked(true);
                }
                break;

            // The dialog shown here cannot be cancelled and stays until the upload callback or
            // getDataFailed hides it.
            case R.id.publish:
                ++mUploadCount;
                showProgressDialog();
                crop();
                break;
        }
    }

    private void uploadVideo() {
        // Records how long it took from crop to the start of this request. The flag-0 controller
        // sends the reply back for the key and token.
        mCropTime = mDelta.getDelta();

        StatusModel model = new StatusModel("http://api.example/api/v1/upload/video");
        Pair<String, String> param = new Pair<String, String>("offset", "0");//不处理分片
        model.setParams(param);
        model.setReqAsPost();
        StatusController controller = new StatusController(mHandler, 0, model);
        controller.execute();
    }

    @Override
    protected void getDataSuccessed(int flag, Object object) {
        if (flag == 0) {
            mGetTokenTime = mDelta.getDelta() - mCropTime;//获取token的时间
            String key = ((BaseValueObject) object).response.key;
            String token = ((BaseValueObject) object).response.token;
            NormalUpload uploadClient = new NormalUpload();
            uploadClient.addUploadListener(new IUploadListener() {
                @Override
                public void uploadProgress(String tag, double progress) {
                    // Posted through mHandler so the dialog is changed on that handler's thread. A
                    // progress of 0.42 shows as 42 out of the dialog's maximum of 100.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setProgress((int) (progress * 100));
                        }
                    });
                }

                @Override
                public void uploadStat(String tag, boolean success, String error_msg, JSONObject object) {
                    if (success) {
                        mArticle = new Article();
                        mArticle.id = object.optLong("id");
                        JSONObject shareJSONObject = object.optJSONObject("share");
                        mArticle.share = new Share();
                        mArticle.share.caption = shareJSONObject.optString("caption");
                        mArticle.share.url = shareJSONObject.optString("url");
                        mArticle.thumbnail_url = object.optString("thumbnail_url");
                        // The delay is in milliseconds. optInt gives 0 when the field is missing,
                        // so share then runs on the handler's next pass.
                        int delay = object.optInt("delay");
                        // 延时分享
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                share(mArticle);
                            }
                        }, delay);

                        // time is the total from crop to upload success. It is cast to int for the
                        // event, and the three parts are sent as strings.
                        long time = mDelta.getDelta();
                        long uploadTime = time - mCropTime - mGetTokenTime;
                        StatSDK.onEvent(getActivity(), "publish_video_success_time", Long.toString(mArticle.id), (int) time, ""+mCropTime, ""+mGetTokenTime, ""+uploadTime);
                        StatSDK.onEvent(getActivity(), "publish_video_info", mArticle.id + "", "" + mUploadCount, mVideoFrom, "");
                        ToastUtil.Short("发布成功...");
                    } else {
                        ToastUtil.Short("上传失败...");
                        StatSDK.onEvent(getActivity(), "publish_video_upload_error", tag, error_msg, "", "");
                    }
                    // Runs on both success and failure. On success, sharing starts later from the
                    // delayed runnable.
                    hideProgressDialog();
                }
            });
            Map<String, String> params = new HashMap<String, String>();
            params.put("content", mDesET.getText().toString().trim());
            params.put("token", PreferenceUtils.instance().getToken());
            params.put("creator_id", "" + PreferenceUtils.instance().getUserId());
            // Location fields are added only when the cache returns a location. Without one, the
            // upload carries only content, token and creator_id.
            LocationCache.Location location = LocationCache.getInstance().getLocation(Integer.MAX_VALUE);
            if (location != null) {
                params.put("lat", Double.toString(location.latitude));
                params.put("lon", Double.toString(location.longitude));
                params.put("city", location.city);
                params.put("district", location.district);
            }
            uploadClient.uploadFile(mFileDestPath, key, token, params);
        }
    }

    @Override
    protected void getDataFailed(int flag, String errMsg) {
        ToastUtil.Short(errMsg);
        hideProgressDialog();
    }

    /**
     * Opens only the first checked platform, in WeChat, Weibo, QQ order. The rest follow one at a
     * time through onRestart and shareNext. With none checked, the activity closes.
     */
    private void share(Article article) {
        if(mShareWeiXinIV.isChecked()) {
            shareToWechat(article);
        } else if(mShareWeiBoIV.isChecked()) {
            shareToSina(article);
        } else if(mShareQQIV.isChecked()) {
            shareToQzone(article);
        } else {
            finish();
        }
    }

    /**
     * The pending flag and the report are set before the install check, so they are already set
     * when the method returns early.
     */
    public void shareToWechat(Article article) {
        shareToWechat = true;
        toReportShare("wx");
        IWXAPI wechat = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wechat.registerApp("YOUR_WECHAT_APP_ID"); // 将该APP ID添加到微信中

        if (!wechat.isWXAppInstalled()) {
            ToastUtil.Short("您还没有安装微信客户端");
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = article.share.url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = article.share.caption;
        msg.description = article.content;
        msg.setThumbImage(thumbBitmap);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id, and the WeChat
        // timeline scene posts to Moments.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        wechat.sendReq(req);
    }

    /**
     * Sends text plus an image, using the full first frame when there is one and the micro
     * thumbnail otherwise.
     */
    public void shareToSina(Article article) {
        shareToSina = true;
        toReportShare("wb");

        IWeiboShareAPI weiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        weiboShareAPI.registerApp();

        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

        TextObject textObject = new TextObject();
        textObject.text = article.share.getShareContent();
        weiboMessage.textObject = textObject;

        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(sinaShareBitmap != null ? sinaShareBitmap : thumbBitmap);
        weiboMessage.imageObject = imageObject;

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://api.example/api/v1/user/signup", "");
        // Uses the saved Weibo token, or an empty string when none is stored. onComplete parses
        // the bundle and saves the new token for the next share.
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(getApplicationContext());
        String token = "";
        if (accessToken != null){
            token = accessToken.getToken();
        }
        weiboShareAPI.sendRequest(this, request, authInfo, token, new WeiboAuthListener() {
            @Override
            public void onWeiboException( WeiboException e ) {
            }

            @Override
            public void onComplete( Bundle bundle ) {
                Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                AccessTokenKeeper.writeAccessToken(getApplicationContext(), newToken);
                Toast.makeText(getApplicationContext(), "onAuthorizeComplete token = " + newToken.getToken(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Unlike WeChat and Weibo, the image is the server's thumbnail_url, not a local bitmap.
     * req_type 1 is the request type handed to the SDK.
     */
    public void shareToQzone(Article article){
        shareToQzone = true;
        toReportShare("qq");
        Tencent tencent = Tencent.createInstance("YOUR_QZONE_APP_ID", this);
        final Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", article.share.caption);
        bundle.putString("summary", article.share.getShareContent());
        ArrayList<String> urls = new ArrayList<String>();
        urls.add(article.thumbnail_url);
        bundle.putStringArrayList("imageUrl", urls);
        bundle.putString("targetUrl", article.share.url);
        bundle.putString("appName", getString(R.string.app_name));
        tencent.shareToQzone(this, bundle, new QQorQzoneShareUiListener());
    }

    /**
     * Reads mArticle.id, so it may only run after a successful upload has set mArticle. It posts
     * the share type to the forward endpoint with flag 1234, whose success getDataSuccessed
     * ignores.
     */
    public void toReportShare(String shareType) {
        String url = String.format("http://api.example/api/v1/pic/%1$s/forward", mArticle.id);
        StatusModel model = new StatusModel(url);// 构造数据model对象
        model.setReqAsPost();// 设置为Post请求

        model.setParams(new Pair<String, String>("type", shareType));
        StatusController controller = new StatusController(mHandler, 1234, model);// 构造数据Controller对象，并传入Handler
        controller.execute();// 执行

        toStatShare(shareType);
    }

    /**
     * Logs one share_video event per launched share, with the article id and the platform code:
     * wx, wb or qq.
     */
    protected void toStatShare(String shareType) {
        StatSDK.onEvent(this, "share_video", Long.toString(mArticle.id), shareType ,"","");
    }

    /**
     * Runs when the user comes back from a share app. The first pending flag is cleared before
     * shareNext, so each platform is handled once per return. A restart with no flag set after a
     * published video finishes the activity; before that, the page and its description stay.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (shareToWechat){
            shareToWechat = false;
            shareNext(FLAG_WECHAT);
        }else if (shareToSina){
            shareToSina = false;
            shareNext(FLAG_SINA);
        }else if (shareToQzone){
            shareToQzone = false;
            shareNext(FLAG_QZONE);
        }else if (mArticle != null) {
            shareNext(-1);
        }
    }

    /**
     * Chooses the next checked platform after the one given. With all three checked, WeChat
     * returns give shareNext(1), which opens Weibo, and shareNext(2) then opens QQ. shareNext(3)
     * or -1 finishes the activity.
     */
    private void shareNext(int flag) {
        if (flag == FLAG_WECHAT){
            if (mShareWeiBoIV.isChecked()) {
                shareToSina(mArticle);
            }else if (mShareQQIV.isChecked()){
                shareToQzone(mArticle);
            }else {
                finish();
            }
        }else if (flag == FLAG_SINA){
            if (mShareQQIV.isChecked()){
                shareToQzone(mArticle);
            }else {
                finish();
            }
        }else {
            finish();
        }
    }

    /**
     * mFileDestPath is the source path unchanged. The timer starts here, so mCropTime covers only
     * the step up to uploadVideo.
     */
    private void crop(){
        mDelta = new TimeDelta();
        mFileDestPath = mFilePath;
        uploadVideo();
    }

    /**
     * All three callbacks are empty, so the step after QQ Zone depends only on onRestart.
     */
    private class QQorQzoneShareUiListener implements IUiListener {

        @Override
        public void onCancel() {
        }

        @Override
        public void onComplete(Object o) {
        }

        @Override
        public void onError(UiError uiError) {
        }
    }

    private void showProgressDialog() {
        // A new dialog is made on each publish tap. Its maximum of 100 matches the progress * 100
        // scaling in uploadProgress.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMax(100);
        progressDialog.setMessage("视频上传中...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    private void hideProgressDialog() {
        // The null check covers leaving or destroying the page before publish was ever tapped.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps a dialog still showing from outliving its
        // window.
        hideProgressDialog();
        super.onDestroy();
    }

    private void hideInputBox(){
        KeyBoardUtils.hideSoftInput(this);
    }
}
