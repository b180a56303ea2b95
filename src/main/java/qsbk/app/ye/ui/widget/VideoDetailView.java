/*
 * Shows one video article as a square player with a cover image, description, channel link, counts
 * and a delete, manage or report button, and drives playback and a cache progress bar. setView
 * must run first: it stores the article and the caller's progress bar, sizes the video area, picks
 * a local file or the remote URL, and posts a message that binds the player. Taps on the overlay
 * go through a gesture detector: a single tap toggles play and pause, and a double tap shows a
 * like animation and may vote. Play state lives in mIsPlaying and in the play button's visibility,
 * and mHandler carries all progress-bar updates.
 */
package qsbk.app.ye.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

import qsbk.app.ye.R;
import qsbk.app.ye.YeApplication;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.Channel;
import qsbk.app.ye.network.localproxy.Cache;
import qsbk.app.ye.network.localproxy.IProgressListener;
import qsbk.app.ye.ui.video.VideoDetailActivity;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.UiHelper;
import qsbk.app.ye.util.WindowUtils;
import qsbk.app.ye.videotools.player.VideoPlayer;

public class VideoDetailView extends LinearLayout {
    private static final String TAG = VideoDetailView.class.getSimpleName();
    private Context mContext;
    private RelativeLayout mVideoViewRL;
    private SimpleDraweeView mCoverView;
    private FrameLayout mTouchView;
    private ImageView mPlayBtnIV;
    private VideoPlayView mPlayView;
    private TextView mDescriptionTV;
    private TextView mChannelTV;
    private RelativeLayout mMoreRL;
    private TextView mInfoTV;
    private Article mArticle;
    private ImageView mReportIV;
    private ProgressBar mProgressBar;
    private String mVideoUrl;
    private GestureDetectorCompat mGestureDetector;
    private VideoDetailActivity.HideKeyboardCallback mHideKeyboardCallback;

    /**
     * Shared by the play button, channel label and report icon, told apart by view id; the report
     * branch casts mContext, so that branch needs the view to be hosted in a VideoDetailActivity.
     */
    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.play_btn:
                    play();
                    break;
                case R.id.channel:
                    // The channel page is opened from the article's tag id and name alone, with no
                    // author.
                    Channel channel = new Channel();
                    channel.id = mArticle.tag_id;
                    channel.name = mArticle.tag_name;
                    channel.author = null;
                    UiHelper.toChannelDetail(mContext, channel);
                    break;
                case R.id.report:
                    VideoDetailActivity videoDetailActivity = (VideoDetailActivity) mContext;
                    // The same three-way choice as the icon picked in setView: own video → delete,
                    // channel manager → manage, anyone else → report; logged-out users go to login
                    // instead.
                    if (PreferenceUtils.instance().isLogin()) {
                        if (mArticle.author.isMe()) {
                            videoDetailActivity.toDeleteVideo();
                        } else if (mArticle.isChannelManager()) {
                            videoDetailActivity.toManageVideo();
                        } else {
                            videoDetailActivity.toReportVideo();
                        }
                    } else {
                        UiHelper.toLogin(videoDetailActivity);
                    }
                    break;
            }
        }
    };
    /**
     * True from play() or onPrepared until a non-first-play pause; play() does nothing while it is
     * set.
     */
    private boolean mIsPlaying = false;
    /**
     * Starting and floor value of the cache bar; it also advances by 10 per step while the total
     * size is unknown.
     */
    private int mPreProgress = 5;

    public VideoDetailView(Context context) {
        this(context, null);
    }

    public VideoDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWidget(context);
    }

    private void initWidget(Context context) {
        mContext = context;
        View rootView = LayoutInflater.from(context).inflate(R.layout.layout_video_detail, this);
        mVideoViewRL = (RelativeLayout) rootView.findViewById(R.id.videoview);
        mCoverView = (SimpleDraweeView) rootView.findViewById(R.id.cover);
        mTouchView = (FrameLayout) rootView.findViewById(R.id.touch_view);
        mPlayBtnIV = (ImageView) rootView.findViewById(R.id.play_btn);
        mPlayBtnIV.setOnClickListener(mClickListener);
        mPlayView = (VideoPlayView) rootView.findViewById(R.id.playview);
        mDescriptionTV = (TextView) rootView.findViewById(R.id.description);
        mChannelTV = (TextView) findViewById(R.id.channel);
        mChannelTV.setOnClickListener(mClickListener);
        mMoreRL = (RelativeLayout) rootView.findViewById(R.id.rl_more);
        mInfoTV = (TextView) findViewById(R.id.info);
        mReportIV = (ImageView) findViewById(R.id.report);
        mReportIV.setOnClickListener(mClickListener);

        //init video player
        mPlayView.setOnPreparedListener(new VideoPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(VideoPlayer mp) {
                // Marks the view as playing once the player is ready, so the flag and the hidden
                // button agree even when playback did not start through play().
                mIsPlaying = true;
                mPlayBtnIV.setVisibility(INVISIBLE);
            }
        });
        //init gesture
        mGestureDetector = new GestureDetectorCompat(mContext, new VideoGestureListener());
        // Making the overlay clickable lets it keep receiving the later events of a gesture, which
        // the detector needs to see taps and double taps.
        mTouchView.setClickable(true);
        mTouchView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
    }

    private class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Likes only for logged-in users inside VideoDetailActivity; the cap of 20 children
            // limits how many like icons can be animating at once.
            if (UiHelper.isLogin() && mContext instanceof VideoDetailActivity && mTouchView.getChildCount() < 20) {
                ImageView likeView = new ImageView(mContext);
                likeView.setImageResource(R.drawable.ic_like_face);
                int wh = WindowUtils.dp2Px(70);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(wh, wh);
                // Margins centre the icon on the tap point: with a 210 px icon and a tap at (500,
                // 400), the margins are (395, 295).
                lp.leftMargin = (int) e.getX() - (wh / 2);
                lp.topMargin = (int) e.getY() - (wh / 2);
                likeView.setLayoutParams(lp);
                showVideoLikeAnim(likeView);
                // The animation plays on every double tap, but a vote is sent only while the
                // article is not yet voted.
                if (!mArticle.voted) {
                    VideoDetailActivity videoDetailActivity = (VideoDetailActivity) mContext;
                    videoDetailActivity.toVote();
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap arrives only after the double-tap window has passed, so a
            // double tap never also toggles playback. If the callback reports that it hid the
            // keyboard, the tap is used up by that.
            if (mHideKeyboardCallback == null || !mHideKeyboardCallback.hideKeyboard()) {
                // A visible play button means playback is stopped, so the tap starts it; otherwise
                // the tap pauses and shows the button again.
                if (mPlayBtnIV.getVisibility() == VISIBLE) {
                    play();
                } else {
                    pause(false);
                }
            }
            return true;
        }
    }

    /**
     * Adds the icon to the overlay and chains four animations, scale → shrink → alpha → long
     * alpha, each started from the previous one's end callback.
     */
    private void showVideoLikeAnim(View likeView) {
        mTouchView.addView(likeView);
        Animation animScale = AnimationUtils.loadAnimation(mContext, R.anim.video_like_scale);
        Animation animShrink = AnimationUtils.loadAnimation(mContext, R.anim.video_like_shrink);
        Animation animAlpha = AnimationUtils.loadAnimation(mContext, R.anim.video_like_alpha);
        Animation animAlphaLong = AnimationUtils.loadAnimation(mContext, R.anim.video_like_alpha_long);
        likeView.startAnimation(animScale);
        animScale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                likeView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                likeView.startAnimation(animShrink);
            }
        });
        animShrink.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                likeView.startAnimation(animAlpha);
            }
        });
        animAlpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                likeView.startAnimation(animAlphaLong);
            }
        });
        animAlphaLong.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the icon and stops its animation right away, then removes it from the
                // overlay.
                likeView.setVisibility(GONE);
                likeView.clearAnimation();
                likeView.clearFocus();
                // The removal is posted so it runs after the current animation callback returns;
                // release() clears the handler, so a pending removal can be dropped.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTouchView.removeView(likeView);
                    }
                });
            }
        });
    }

    /**
     * Must be called before any playback, tap or progress call, since those read mArticle and
     * mProgressBar. The progress bar belongs to the caller and is shown or hidden by this view.
     */
    public void setView(Article article, ProgressBar cacheProgressBar, VideoDetailActivity.HideKeyboardCallback hideKeyboardCallback) {
        mArticle = article;
        mProgressBar = cacheProgressBar;
        mHideKeyboardCallback = hideKeyboardCallback;
        LinearLayout.LayoutParams lpPlayViewRL = (LinearLayout.LayoutParams) mVideoViewRL.getLayoutParams();
        // Setting the height to the screen width makes the video area square, matching the size
        // passed to the player in message 0.
        lpPlayViewRL.height = WindowUtils.getScreenWidth();
        mVideoViewRL.setLayoutParams(lpPlayViewRL);

        getVideo(article.video_url);

        int color;
        if (!TextUtils.isEmpty(article.getPreviewColor())) {
            // The preview colour is stored without '#', so it is added here for Color.parseColor.
            color = Color.parseColor("#" + article.getPreviewColor());
        } else {
            // Math.random() is in [0, 1), so each channel falls in 128..255, giving a light random
            // placeholder colour.
            int c1 = Double.valueOf(128 + 128 * Math.random()).intValue();
            int c2 = Double.valueOf(128 + 128 * Math.random()).intValue();
            int c3 = Double.valueOf(128 + 128 * Math.random()).intValue();
            color = Color.rgb(c1, c2, c3);
        }
        Drawable colorDrawable = new ColorDrawable(color);
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(mContext.getResources()).setFadeDuration(300).setPlaceholderImage(colorDrawable).build();
        mCoverView.setHierarchy(hierarchy);
        if (UiHelper.isValidURI(article.thumbnail_url))
            mCoverView.setImageURI(Uri.parse(article.thumbnail_url));
        if (mArticle.author.isMe()) {
            mReportIV.setImageResource(R.drawable.ic_delete_video_selector);
        } else if (mArticle.isChannelManager()) {
            mReportIV.setImageResource(R.drawable.ic_manage_video_selector);
        } else {
            mReportIV.setImageResource(R.drawable.report_selector);
        }
        // Local favourites hide the description, channel and counts row, and updateCount is not
        // called for them.
        if (!mArticle.local) {
            if (TextUtils.isEmpty(article.content)) {
                mDescriptionTV.setVisibility(GONE);
            } else {
                mDescriptionTV.setText(article.content);
                mDescriptionTV.setVisibility(VISIBLE);
            }

            if (TextUtils.isEmpty(article.tag_name)) {
                mChannelTV.setVisibility(GONE);
            } else {
                mChannelTV.setVisibility(VISIBLE);
                mChannelTV.setText(article.tag_name);
            }
            updateCount(article);
        } else {
            mDescriptionTV.setVisibility(GONE);
            mChannelTV.setVisibility(GONE);
            mMoreRL.setVisibility(GONE);
        }
    }

    /**
     * Fills the info line from the format string with vote, comment and forward counts, in that
     * order.
     */
    public void updateCount(Article article) {
        String info = String.format(mContext.getResources().getString(R.string.video_data_info), article.vote_count, article.comment_count, article.forward_count);
        mInfoTV.setText(info);
    }

    /**
     * Releases the player and drops every pending handler message: fake progress steps, delayed
     * cache updates, a pending bind and like-icon removals.
     */
    public void release() {
        if (mPlayView != null)
            mPlayView.release();
        mHandler.removeCallbacksAndMessages(null);
    }

    public void stop() {
        if (mPlayView != null) {
            mPlayView.stop();
        }
    }

    public void play() {
        if (!mIsPlaying) {
            mIsPlaying = true;
            mPlayBtnIV.setVisibility(INVISIBLE);
            mPlayView.play();
        }
    }

    /**
     * forFirstPlay pauses the player but keeps mIsPlaying true and the button hidden, so a later
     * play() does nothing until a normal pause. Either kind of pause clears the first-play mark
     * for this article.
     */
    public void pause(boolean forFirstPlay) {
        if (mIsPlaying) {
            YeApplication.getApp().clearFirstPlay(mArticle.id);
            mPlayView.pause();
            if (!forFirstPlay) {
                mPlayBtnIV.setVisibility(VISIBLE);
                mIsPlaying = false;
            }
        }
    }

    private int getPlayProgress() {
        long current = mPlayView.getCurrentPosition();
        long duration = mPlayView.getVideoDuration();
        return (int) (current * mProgressBar.getMax() / duration);
    }

    /**
     * Scales bytes cached to the bar's range; the 1L makes the product a long: 30,000,000 × 100
     * would overflow an int. Only called with a non-zero duration.
     */
    private int getCacheProgress(int current, int duration) {
        return (int) (current * 1L * mProgressBar.getMax() / duration);
    }

    /**
     * Treats the bar as complete once it is hidden; message 1 hides it with INVISIBLE when
     * progress reaches the maximum.
     */
    public boolean isCacheComplete() {
        return mProgressBar.getVisibility() == GONE || mProgressBar.getVisibility() == INVISIBLE;
    }


    /**
     * Plays from a local file when one exists for the URL (favourite storage for local articles,
     * the cache otherwise); if none exists, it streams the URL and listens for cache progress.
     */
    private void getVideo(String url) {
        if (!TextUtils.isEmpty(url)) {
            LogUtils.d(TAG, "url:" + url);
            if (!mArticle.local) {
                mVideoUrl = Cache.getLocalFilePath(url);
            } else {
                mVideoUrl = Cache.getLocalFavoriteFilePath(url);
            }
            File file = new File(mVideoUrl);
            if (file.exists()) {
                LogUtils.d(TAG, "exist local file...");
                // Binding goes through the handler as message 0, so it runs on the handler's
                // looper after the current call returns.
                mHandler.sendEmptyMessage(0);
            } else {
                mVideoUrl = url;
                mHandler.sendEmptyMessage(0);
                // The listener is only set when streaming; a local file needs no cache bar.
                mPlayView.setProgressUpdateListener(new IProgressListener() {
                    @Override
                    public void onProgressUpdate(int current, int total) {
                        Message msg = mHandler.obtainMessage(1);
                        msg.arg1 = current;
                        msg.arg2 = total;
                        // Progress is forwarded as message 1 with bytes done and total in arg1 and
                        // arg2, so the bar is updated on the handler's thread.
                        mHandler.sendMessageDelayed(msg, 10);
                    }
                });
            }
        }
    }

    /**
     * Message 0 binds the player; message 1 advances the cache bar.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (mProgressBar != null) {
                        // A local file starts the bar at 0, while a stream starts it at the
                        // current mPreProgress, 5 at first.
                        if (Cache.isLocalVideoPath(mVideoUrl)) {
                            mProgressBar.setProgress(0);
                        } else {
                            mProgressBar.setProgress(mPreProgress);
                        }
                    }
                    // The player gets the screen width as its width, height and a third size,
                    // matching the square area set in setView.
                    mPlayView.setView(mArticle, mVideoUrl, WindowUtils.getScreenWidth(), WindowUtils.getScreenWidth(), WindowUtils.getScreenWidth());
                    break;
                case 1:
                    // A local favourite plays without a cache bar (LocalVideoPlayActivity passes none).
                    if (mProgressBar == null) break;
                    // With an unknown total, the bar is stepped by itself: 5, 15, … 95, one step
                    // every 10 ms, stopping once the next value would pass 100.
                    if (msg.arg2 == 0) {
                        mProgressBar.setProgress(mPreProgress);
                        mPreProgress = mPreProgress + 10;
                        if (mPreProgress < 100) {
                            mHandler.sendEmptyMessageDelayed(1, 10);
                        }
                    } else {
                        // Real progress replaces the preset value only when it is higher: with max
                        // 100, 300 of 1000 bytes gives 30, which passes a floor of 5.
                        int currentProgress = getCacheProgress(msg.arg1, msg.arg2);
                        if (currentProgress > mPreProgress) {//only move the bar forward
                            mProgressBar.setProgress(currentProgress);
                        }
                        // Hiding the bar at the maximum is what isCacheComplete detects.
                        if (mProgressBar.getMax() == currentProgress) {
                            mProgressBar.setVisibility(INVISIBLE);
                        }
                    }
                    break;
            }
            // Returning false lets Handler's own handleMessage run as well after this callback.
            return false;
        }
    });
}
