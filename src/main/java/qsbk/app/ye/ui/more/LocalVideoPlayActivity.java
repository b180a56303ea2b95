/*
 * Plays one article received as the "article" extra in a VideoDetailView, marked as local. A
 * screen-dim wake lock is acquired in onResume and released in onPause, where the player is also
 * paused. Pressing back releases the player. Tapping the origin row clears the local mark and
 * opens the regular detail screen through UiHelper. A VIDEO_DETAIL result replaces the article and
 * binds it again through init.
 */
package qsbk.app.ye.ui.more;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.ArticleController;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.ArticleValueObject;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.ui.widget.VideoDetailView;
import qsbk.app.ye.util.ToastUtil;
import qsbk.app.ye.util.UiHelper;

public class LocalVideoPlayActivity extends BaseActivity {
    private static final String TAG = LocalVideoPlayActivity.class.getSimpleName();
    private VideoDetailView mHeadView;
    /**
     * Result flag that getDataSuccessed matches before treating the object as an
     * ArticleValueObject.
     */
    private final int VIDEO_DETAIL = 4;
    private Article mArticle;
    private ArticleController mArticleController;


    private LinearLayout llVideoOrgin;

    //为防止在视频播放时关掉屏幕，锁住AP。暂停时会释放
    private PowerManager.WakeLock mWakeLock;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_local_video_play;
    }

    @Override
    protected void initView() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A SCREEN_DIM_WAKE_LOCK lets the screen dim but keeps it on, so playback is not cut off
        // by the screen timeout.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        setTitle(getString(R.string.local_video_play));
        setUp();
        mHeadView = (VideoDetailView) findViewById(R.id.play);
        llVideoOrgin = (LinearLayout) findViewById(R.id.ll_video_orgin);
        llVideoOrgin.setOnClickListener(mClickListener);
    }

    @Override
    protected void initData() {
        mArticle = (Article) getIntent().getSerializableExtra("article");
        // Marked local before binding; the origin-row click clears the mark again before leaving
        // for the online detail screen.
        mArticle.local = true;
        init();
    }

    private void init() {
        // The two nulls are passed through to VideoDetailView as given.
        mHeadView.setView(mArticle, null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Wake locks are reference-counted by default, so each acquire here is matched by exactly
        // one release in onPause.
        mWakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWakeLock.release();
        mHeadView.pause(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void getDataSuccessed(int flag, Object object) {
        switch (flag) {
            case VIDEO_DETAIL:
                // The new article replaces the old reference, and init binds it to the view again.
                mArticle = ((ArticleValueObject) object).articleResponse.feed;
                init();
                break;
        }
    }

    @Override
    protected void getDataFailed(int flag, String errMsg) {

        // Empty or null messages produce no toast.
        if (!TextUtils.isEmpty(errMsg)) {
            ToastUtil.Short(errMsg);
        }
    }

    @Override
    public void onBackPressed() {
        // The player is released before the normal back handling finishes the activity.
        mHeadView.release();
        super.onBackPressed();
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_video_orgin:
                    // This changes the same Article instance that is held in mArticle.
                    mArticle.local = false;
                    UiHelper.toVideoDetail(LocalVideoPlayActivity.this,mArticle);
                    break;

                default:
                    break;
            }
        }
    };
}
