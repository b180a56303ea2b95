/*
 * Shares a video article through the inherited share flow and saves it to a local favourites list.
 * onCreate takes the article from the inherited obj and closes the screen when it or its share
 * data is missing. Saving copies the video file into the favourites location, then reads the
 * stored favourites list, puts this article at its head and writes it back. Each step runs on an
 * async controller whose result returns through getDataSuccessed or getDataFailed, and the two
 * flags tell the results apart. A Weibo response delivered via onNewIntent is shown as a toast by
 * onResponse.
 */
package qsbk.app.ye.ui.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.LocalFavoriteController;
import qsbk.app.ye.localization.ArticleLocalAction;
import qsbk.app.ye.localization.BaseLocalAction;
import qsbk.app.ye.model.LocalFavoriteModel;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.ArticlesResponse;
import qsbk.app.ye.model.bean.ArticlesValueObject;
import qsbk.app.ye.model.bean.Share;
import qsbk.app.ye.network.localproxy.Cache;
import qsbk.app.ye.util.FileUtils;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.ToastUtil;
import qsbk.app.ye.util.UiHelper;

/**
 * 视频分享
 */
public class ShareVideoActivity extends ShareActivity implements IWeiboHandler.Response {
    /**
     * Flags passed to the controllers so the read result and the write result of the favourites
     * list can be routed in the callbacks.
     */
    private static final int FLAG_READ_LOCAL_FAVOREITE = 100;
    private static final int FLAG_WRITE_LOCAL_FAVOREITE = 101;

    private Article mArticle;
    private Share mShare;
    /**
     * Set from the cacheComplete extra; only when true may the proxy cache file stand in for the
     * local video file while saving.
     */
    private boolean mCacheComplete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            mCacheComplete = intent.getBooleanExtra("cacheComplete", false);
        }

        // The getters below read mArticle without a null check, so without an article the screen
        // closes at once.
        mArticle = (Article) obj;
        if (mArticle == null) {
            finish();
            return;
        }
        mShare = mArticle.share;
        if (mShare == null) {
            finish();
        }
    }

    @Override
    protected String getSharePicUrl() {
        return mArticle.pic_url;
    }

    @Override
    protected String getShareContent() {
        return mArticle.content;
    }

    @Override
    protected String getShareText() {
        // The share-based getters fall back to an empty string if share data is absent.
        return mShare != null ? mShare.getShareContent() : "";
    }

    @Override
    protected String getShareUrl() {
        return mShare != null ? mShare.url : "";
    }

    @Override
    protected String getShareCaption() {
        return mShare != null ? mShare.caption : "";
    }

    @Override
    protected void shareToSave() {
        if (!PreferenceUtils.instance().isLogin()) {
            UiHelper.toLogin(getActivity());
            finish();
        } else {
            String videoUrl = mArticle.video_url;
            if (TextUtils.isEmpty(videoUrl)) {
                ToastUtil.Short(R.string.share_save_failed_video_is_not_exist);
            } else {
                // Three paths derived from the same URL: the proxy cache file, the local video
                // file, and the favourites copy target.
                String videoCachePath = Cache.getCacheFilePath(videoUrl);
                File cacheFile = new File(videoCachePath);
                String videoLocalPath = Cache.getLocalFilePath(videoUrl);
                File fromFile = new File(videoLocalPath);
                File toFile = new File(Cache.getLocalFavoriteFilePath(videoUrl));
                // Saving needs a source, either the local file or the cache file once caching has
                // finished; with neither, the video is still loading.
                if (!fromFile.exists() && !(mCacheComplete && cacheFile.exists())) {
                    ToastUtil.Short(R.string.share_save_failed_video_loading);
                } else if (fromFile.exists() && !FileUtils.copyfile(fromFile, toFile, true)
                        || (mCacheComplete && cacheFile.exists() && !FileUtils.copyfile(cacheFile, toFile, true))) {
                    // Reached when a copy failed. Since && binds tighter than ||, the local copy
                    // runs first when that file exists. If it succeeds, the cache copy also runs
                    // when caching has finished, so with both files present the cache file is
                    // copied last.
                    ToastUtil.Short(R.string.share_save_failed);
                } else {
                    // The copies succeeded, so the stored favourites list is read next and the
                    // article is merged into it; this continues in getDataSuccessed under
                    // FLAG_READ_LOCAL_FAVOREITE.
                    ArticleLocalAction localReq = new ArticleLocalAction(BaseLocalAction.ACTION_READ, "localFavorite");
                    LocalFavoriteModel model = new LocalFavoriteModel(localReq);
                    LocalFavoriteController controller = new LocalFavoriteController(mHandler, FLAG_READ_LOCAL_FAVOREITE, model);
                    controller.execute();

                    showSavingDialog(R.string.share_save_processing);
                }
            }
            // Called on every logged-in path, whether the save started, failed or found no video.
            super.shareToSave();
        }
    }

    @Override
    protected void getDataSuccessed(int flag, Object object) {
        super.getDataSuccessed(flag, object);
        switch (flag) {
            case FLAG_READ_LOCAL_FAVOREITE: {
                saveToLocalFavorite(object);
            }
            break;
            case FLAG_WRITE_LOCAL_FAVOREITE: {
                showSaveSuccess();
            }
            break;
            default:
                break;
        }
    }

    protected void showSaveSuccess() {
        hideSavingDialog();
        ToastUtil.Long(R.string.share_save_success);
        finish();
    }

    /**
     * Missing wrappers are created, so a null or failed read yields an empty list. An entry with
     * the same id as this article is removed, then the article goes to index 0. For feeds [id 5,
     * id 7] and article 7 the result is [7, 5]. The list is then written back under
     * FLAG_WRITE_LOCAL_FAVOREITE.
     */
    protected void saveToLocalFavorite(Object object) {
        ArticlesValueObject value = (ArticlesValueObject) object;
        if (value == null) {
            value = new ArticlesValueObject();
        }
        if (value.response == null) {
            value.response = new ArticlesResponse();
        }
        if (value.response.feeds == null) {
            value.response.feeds = new ArrayList<Article>();
        }
        if (mArticle != null) {
            List<Article> list = value.response.feeds;
            for(int i = 0; i < list.size(); i++) {
                Article item = list.get(i);
                if (item != null && item.id == mArticle.id) {
                    list.remove(item);
                }
            }
            value.response.feeds.add(0, mArticle);
        }
        ArticleLocalAction localAction = new ArticleLocalAction(BaseLocalAction.ACTION_WRITE, "localFavorite");
        localAction.setObject(value);
        LocalFavoriteModel model = new LocalFavoriteModel(localAction);
        LocalFavoriteController controller = new LocalFavoriteController(mHandler, FLAG_WRITE_LOCAL_FAVOREITE, model);
        controller.execute();
    }

    @Override
    protected void getDataFailed(int flag, int err, String errMsg) {
        super.getDataFailed(flag, err, errMsg);
        switch (flag) {
            case FLAG_READ_LOCAL_FAVOREITE: {
                // A failed read is treated as an empty store, so the save goes ahead with a new
                // list holding only this article.
                saveToLocalFavorite(null);
            }
            break;
            case FLAG_WRITE_LOCAL_FAVOREITE: {
                hideSavingDialog();
                ToastUtil.Short(R.string.share_save_failed);
                finish();
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected long getShareObjId() {
        return mArticle.id;
    }

    @Override
    protected String getShareStatEventId() {
        return "share_video";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The new intent is stored first and then handed to the Weibo API, which reports back
        // through onResponse on this activity.
        mSinaWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Codes 0, 1 and 2 show success, cancel and failure toasts, the last with the SDK message;
        // any other code shows nothing.
        switch (baseResp.errCode) {
            case 0:
                ToastUtil.Short("分享成功");
                break;
            case 1:
                ToastUtil.Short("您取消了分享");
                break;
            case 2:
                ToastUtil.Short("分享失败：" + baseResp.errMsg);
                break;
        }
    }
}
