/*
 * Shows one video article with its comment list, and lets the user like it, comment or reply,
 * follow its author, share it, report it, hide it or delete it. The activity is built from an
 * Article passed in the intent; if that article has no author, it fetches the full article first
 * and only then runs init(). Every network call goes through a controller that reports back to
 * getDataSuccessed or getDataFailed with one of the integer flags below, and the switch on that
 * flag updates mArticle, mComments and the views. A repeating handler message re-checks the play
 * count while the counter runs. On back or swipe-close, the article is returned to the caller with
 * its latest counts and up to four comments.
 */
package qsbk.app.ye.ui.video;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cytatro.statsdk.StatSDK;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;
import com.r0adkll.slidr.model.SlidrPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.ArticleController;
import qsbk.app.ye.controller.CommentController;
import qsbk.app.ye.controller.CommentsController;
import qsbk.app.ye.controller.JumpValidationController;
import qsbk.app.ye.controller.StatusController;
import qsbk.app.ye.controller.VideoLikeController;
import qsbk.app.ye.model.ArticleModel;
import qsbk.app.ye.model.CommentModel;
import qsbk.app.ye.model.CommentsModel;
import qsbk.app.ye.model.JumpValidationModel;
import qsbk.app.ye.model.StatusModel;
import qsbk.app.ye.model.VideoLikeModel;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.ArticleValueObject;
import qsbk.app.ye.model.bean.Comment;
import qsbk.app.ye.model.bean.CommentValueObject;
import qsbk.app.ye.model.bean.CommentsValueObject;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.model.bean.ValidationValueObject;
import qsbk.app.ye.ui.MainActivity;
import qsbk.app.ye.ui.adapter.CommentAdapter;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.ui.widget.CommonEditText;
import qsbk.app.ye.ui.widget.CounterView;
import qsbk.app.ye.ui.widget.EmptyPlaceholderView;
import qsbk.app.ye.ui.widget.VideoDetailView;
import qsbk.app.ye.ui.widget.xlist.XListView;
import qsbk.app.ye.util.DateUtil;
import qsbk.app.ye.util.KeyBoardUtils;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.TextLengthFilter;
import qsbk.app.ye.util.ToastUtil;
import qsbk.app.ye.util.UiHelper;

/**
 * Also acts as the list's load-more listener and as the retry target of the empty placeholder;
 * onRefresh does nothing because pull-to-refresh is switched off in initView.
 */
public class VideoDetailActivity extends BaseActivity implements XListView.IXListViewListener,
		EmptyPlaceholderView.OnEmptyClickListener {
	private static final String TAG = VideoDetailActivity.class.getSimpleName();
	/**
	 * Passed to the video header view; the header asks it to close the comment box and learns from
	 * the return value whether anything was closed.
	 */
	public interface HideKeyboardCallback {
		public boolean hideKeyboard();
	}
	private RelativeLayout mBottomBar;
	private ImageView mShareIV;
	private CheckedTextView mLikeIV;
	private ImageView mCommentIV;
	private TextView mAttentionTV;
	private XListView mListView;
	private VideoDetailView mHeadView;
	private ImageView mBackIV;

	private LinearLayout mVideoAuthorRL;
	private SimpleDraweeView mAvatar;
	private TextView mNameTV;
	private TextView mPublishTimeTV;
	private CounterView mPlayTimesTV;
	private TextView mPlayTimesTextTV;
	private ProgressBar mProgressBar;
	private ProgressBar mVideoDetailProgressBar;
	private CommonEditText mCommentET;
	private TextView mSendTV;
	private LinearLayout mCommentLL;
	private CommentAdapter mAdapter;
	private VideoLikeController mVideoLikeController;
	private CommentsController mCommentsController;
	private CommentController mCommentController;
	private JumpValidationController mValidationController;
	private StatusController mStatusController;
	/**
	 * The flags from here to REPORT_VIDEO_FLAG tag each controller request, so the result
	 * callbacks can tell which request answered; every value must stay distinct.
	 */
	private final int COMMENTS_FLAG = 0;
	private final int LIKE_FLAG = 1;
	private final int COMMENT_FLAG = 2;
	private final int ATTENTION_FLAG = 3;
	private final int VIDEO_DETAIL = 4;
	private final int VALIDATION = 5;
	private final int HIDE_CHANNEL_VIDEO_FLAG = 6;
	private final int DELETE_VIDEO_FLAG = 7;
	private final int REPORT_VIDEO_FLAG = 8;
	/**
	 * What a handler message carries, not a request flag, so sharing the value 100 with
	 * REQUEST_CODE_SHARE does no harm; the two travel on different channels.
	 */
	private static final int PLAY_TIMES_VALIDATION = 100;
	private final int REQUEST_CODE_SHARE = 100;
	private final int REQUEST_CODE_USER_PAGE = 101;
	/**
	 * Starts with the preview comments carried in the article; the first non-empty page from the
	 * server replaces them, and later pages are appended.
	 */
	private List<Comment> mComments = new ArrayList<Comment>();
	private Article mArticle;
	private CommentModel mCommentModel;
	private View mFootRootView, mFootPlaceholderView;
	private View mFooterView;
	private TextView mBlankFooterTipsTV;
	/**
	 * True when the logged-in user published this video; it chooses the long-press menu for
	 * comments and hides the follow button.
	 */
	private boolean mIsAuthor = false;
	protected EmptyPlaceholderView mEmptyView;
	private ProgressDialog mDialog;
	private ArticleController mArticleController;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Set in onPause so that onResume knows the header video was stopped and must be set up again.
	 */
	private boolean mOnPaused = false;
	/**
	 * Who is being replied to and which comment is referenced; both null means a plain comment on
	 * the video. They are sent with the comment and cleared by deleteDraft.
	 */
	private User mReplyTo = null;
	private Comment mRefComment = null;
	/**
	 * Unsent comment text per reply target, keyed by the target's name, or by DRAFT for a plain
	 * comment.
	 */
	private Map<String, String> mDrafts = new HashMap<String, String>();
	// if video is scroll out, we pause the video
	private boolean mVideoScrollOut = false;
	/**
	 * Only written here: true while the "no comments" tip is showing, false once it is hidden.
	 */
	private volatile boolean mForbidScroll = false;
	/**
	 * Makes sure the first non-empty comments page clears the preview comments only once.
	 */
	private boolean mIsFirstTimePullComment = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Keeps the screen on while the video plays.
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    // A transparent window background lets the screen beneath show through while Slidr drags
	    // this one away.
	    getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		SlidrConfig config = new SlidrConfig.Builder().primaryColor(getResources().getColor(R.color.primary)).secondaryColor(getResources().getColor(R.color.secondary))
				.position(SlidrPosition.LEFT).sensitivity(1.0F).velocityThreshold(2400F).distanceThreshold(.25f)
				.listener(new SlidrListener() {
					@Override
					public void onSlideStateChanged(int state) {
					}

					@Override
					public void onSlideOpened() {
					}

					@Override
					public void onSlideClosed() {
						// Closing by swipe takes the same path as the back button, so the caller
						// still gets the updated article.
						onBackPressed();
					}

					@Override
					public void onSlideChange(float percent) {
					}
				}).build();
		Slidr.attach(this, config);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_video_detail;
	}

	@Override
	protected void initView() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired in onResume and released in onPause, so every acquire has a matching release.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
		mBackIV = (ImageView) findViewById(R.id.iv_up);
		mBackIV.setOnClickListener(mClickListener);
		mVideoAuthorRL = (LinearLayout) findViewById(R.id.rl_video_author);
		mAvatar = (SimpleDraweeView) findViewById(R.id.avatar);
		mNameTV = (TextView) findViewById(R.id.name);
		mPublishTimeTV = (TextView) findViewById(R.id.publish_time);
		mPlayTimesTV = (CounterView) findViewById(R.id.play_times);
		mPlayTimesTextTV = (TextView) findViewById(R.id.play_times_text);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);

		mListView = (XListView) findViewById(R.id.list);
		mBottomBar = (RelativeLayout) findViewById(R.id.bottombar);
		mLikeIV = (CheckedTextView) findViewById(R.id.iv_vote);
		mCommentIV = (ImageView) findViewById(R.id.iv_comment);
		mShareIV = (ImageView) findViewById(R.id.iv_share);
		mAttentionTV = (TextView) findViewById(R.id.attention);
		// A null listener still marks the bar as clickable in Android, so taps on the bar are used
		// up and do not reach the list below it.
		mBottomBar.setOnClickListener(null);
		mLikeIV.setOnClickListener(mClickListener);
		mCommentIV.setOnClickListener(mClickListener);
		mShareIV.setOnClickListener(mClickListener);
		mAttentionTV.setOnClickListener(mClickListener);

		// Comments are paged by scrolling to the end, which calls onLoadMore; there is no
		// pull-to-refresh.
		mListView.setPullLoadEnable(true);
		mListView.setAutoLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);

		// The video player is list header 0, which is why click positions subtract
		// getHeaderViewsCount().
		mHeadView = new VideoDetailView(this);
		mListView.addHeaderView(mHeadView);

		// The first footer holds the "no comments" tip, which showFooterTips and hideFooterTips
		// toggle.
		mFootRootView = getLayoutInflater().inflate(R.layout.item_video_detail_footer, null);
		mBlankFooterTipsTV = (TextView) mFootRootView.findViewById(R.id.tips);

		// The second footer is a placeholder that stays visible, keeping room at the bottom of the
		// list.
		mFootPlaceholderView = getLayoutInflater().inflate(R.layout.item_footer, null);
		mFooterView = mFootPlaceholderView.findViewById(R.id.footer);
		mFooterView.setVisibility(View.VISIBLE);

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Converts the list position to a comment index. With one header, position 3
				// becomes index 2; header and footer rows fall outside the range and get no menu.
				final int index = position - mListView.getHeaderViewsCount();
				if (mComments != null && mComments.size() != 0 && index >= 0 && index < mComments.size()) {
					String[] items = null;
					// The video's author gets delete, report and cancel; anyone else gets two
					// report reasons and cancel.
					if (mIsAuthor) {
						items = new String[] { "删除", "举报", "取消" };
					} else {
						items = new String[] { "淫秽暴力", "虚假广告", "取消" };
					}

					new AlertDialog.Builder(VideoDetailActivity.this).setTitle("评论：" + mComments.get(index).content)
							.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (mIsAuthor) {
										switch (which) {
										case 0:
											new AlertDialog.Builder(VideoDetailActivity.this).setMessage("确定删除这条评论？")
													.setNegativeButton("取消", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
														}
													}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															// The raw list position is passed here, because
															// deleteComment subtracts the header count itself.
															deleteComment(position);
															dialog.dismiss();
														}
													}).create().show();

											break;

										case 1:
											reportDialog(position);
											break;
										}
									} else {
										// Either report reason shows a toast and removes the
										// comment from the local list and count; the third item
										// only closes the dialog.
										switch (which) {
										case 0:
										case 1:
											ToastUtil.Short("举报成功...");
											deleteComment(position);
											break;
										}
									}
									dialog.dismiss();
								}
							}).create().show();
				}
				
				return true;
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a comment opens the reply box for that comment's author; a user who is
				// not logged in is sent to log in first.
				int index = position - mListView.getHeaderViewsCount();
				if (index >= 0 && index < mComments.size()) {
					if (!UiHelper.isLogin()) {
						UiHelper.toLogin(VideoDetailActivity.this);
					} else {
						mRefComment = mComments.get(index);
						mReplyTo = mRefComment.author;
						LogUtils.d(TAG, "reply:" + mReplyTo.name);
						showInputBox(mReplyTo.name);
					}
				}
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView v, int status) {
			}

			@Override
			public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem > 1) {// 滚动到第三个item之后视频已滑出，暂停播放
					mHeadView.pause(false);
					mVideoScrollOut = true;
				} else {
					// Near the top of the list, the video resumes only if it had been paused by
					// scrolling and the first visible row's top edge sits at or below the bottom
					// of mProgressBar, that is, the header is back in view.
					View startView = mListView.getChildAt(0);
					if (startView != null) {
						int[] startLoc = new int[2];
						startView.getLocationOnScreen(startLoc);
						int[] progressBarLoc = new int[2];
						mProgressBar.getLocationOnScreen(progressBarLoc);
						if (startLoc[1] >= (progressBarLoc[1] + mProgressBar.getHeight()) && mVideoScrollOut) {
							mHeadView.play();
							mVideoScrollOut = false;
						}
					}
				}
			}
		});

		mCommentLL = (LinearLayout) findViewById(R.id.ll_comment);
		mCommentET = (CommonEditText) findViewById(R.id.comment);
		mSendTV = (TextView) findViewById(R.id.send);
		mSendTV.setOnClickListener(mClickListener);
		// The back key while typing closes the box and saves the draft, instead of leaving the
		// screen.
		mCommentET.setKeycodeBackListener(new CommonEditText.IKeycodeBackListener() {
			@Override
			public void onKeycodeBack() {
				hideInputBox();
			}
		});
		// The comment box stays hidden until showInputBox; the bottom bar takes its place.
		mCommentLL.setVisibility(View.GONE);

		mVideoDetailProgressBar = (ProgressBar) findViewById(R.id.progress_info);
		mEmptyView = (EmptyPlaceholderView) findViewById(R.id.empty);
		// Author details and action buttons stay invisible until init() has a complete article to
		// fill them from.
		mEmptyView.setVisibility(View.INVISIBLE);
		mPublishTimeTV.setVisibility(View.INVISIBLE);
		mPlayTimesTV.setVisibility(View.INVISIBLE);
		mPlayTimesTextTV.setVisibility(View.INVISIBLE);
		mLikeIV.setVisibility(View.INVISIBLE);
		mCommentIV.setVisibility(View.INVISIBLE);
		mShareIV.setVisibility(View.INVISIBLE);
		mAttentionTV.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void initData() {
		// The "article" extra is required; if it is missing, the code below fails on mArticle.id.
		mArticle = (Article) getIntent().getSerializableExtra("article");
		String from = getIntent().getStringExtra("from");
		// Opening from a push notification sends a stats event with the article id.
		if (!TextUtils.isEmpty(from) && from.equals("notifycation")) {
			// 通过推送进入详情页
			StatSDK.onEvent(this, "push_daily_article", "" + mArticle.id);
		}

		// An article without an author is only partial, so the full article is fetched and init()
		// runs in the VIDEO_DETAIL success case; otherwise init() runs at once.
		if (mArticle.author == null) {
			requestVideoDetail();
		} else {
			init();
		}
	}

	private void requestVideoDetail() {
		// Shows the loading spinner; the VIDEO_DETAIL result either calls init() or shows the
		// empty view.
		mVideoDetailProgressBar.setVisibility(View.VISIBLE);
		mArticleController = new ArticleController(mHandler, VIDEO_DETAIL, new ArticleModel(mArticle.id));
		mArticleController.execute();
	}

	private void init() {
		mPublishTimeTV.setVisibility(View.VISIBLE);
		mPlayTimesTV.setVisibility(View.VISIBLE);
		mPlayTimesTextTV.setVisibility(View.VISIBLE);
		mLikeIV.setVisibility(View.VISIBLE);
		mCommentIV.setVisibility(View.VISIBLE);
		mShareIV.setVisibility(View.VISIBLE);
		mAttentionTV.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.INVISIBLE);
		mVideoDetailProgressBar.setVisibility(View.INVISIBLE);

		// Footers appear in the order they are added, so the tips footer sits above the
		// placeholder footer.
		mListView.addFooterView(mFootRootView);
		// The adapter gets the video author's id, the only author data it is given.
		mAdapter = new CommentAdapter(this, mArticle.author.id);
		mListView.setAdapter(mAdapter);
		mListView.addFooterView(mFootPlaceholderView);

		String avatar = mArticle.author.headurl;
		UiHelper.loadAvatar(mAvatar, avatar);
		mVideoAuthorRL.setOnClickListener(mClickListener);
		mAvatar.setOnClickListener(mClickListener);
		mNameTV.setText(mArticle.author.name);
		mPublishTimeTV.setText(DateUtil.getTimePostStr(mArticle.created_at));
		mPlayTimesTV.setAnimationMode(new CounterView.AnimationMode(true, false, false));
		mPlayTimesTV.invalidateCounterUI();
		// Starts the play counter from the known view count; the speed and duration come from the
		// article's velocity data.
		mPlayTimesTV.setKnownCount(mArticle.view_count, mArticle.getVelocitySpeed(),
				mArticle.getVelocityDuration());

		// The callback lets a tap on the video close the comment box first; it returns true only
		// if the box was open.
		mHeadView.setView(mArticle, mProgressBar, new HideKeyboardCallback() {
			@Override
			public boolean hideKeyboard() {
				boolean hided = false;
				if (mCommentLL.getVisibility() == View.VISIBLE) {
					hideInputBox();
					hided = true;
				}
				return hided;
			}
		});

		// Preview comments are shown only when the count is positive and the list exists;
		// otherwise the empty tip shows right away.
		if (mArticle.comment_count > 0 && mArticle.comments != null) {
			mComments.addAll(mArticle.comments);
			mAdapter.notifyDataSetChanged(mComments);
		} else {
			showFooterTips();
		}

		mLikeIV.setChecked(mArticle.voted);
		// The follow button is hidden for the author's own video; for anyone else it shows the
		// current follow state.
		mIsAuthor = (mArticle.author.id == PreferenceUtils.instance().getUserId()) ? true : false;
		if (mIsAuthor) {
			mAttentionTV.setVisibility(View.INVISIBLE);
		} else {
			refreshAttentionTV();
		}

		mCommentsController = new CommentsController(mHandler, COMMENTS_FLAG, new CommentsModel(mArticle.id));
		// Comments are fetched at once only when at least 360000 ms (six minutes) have passed
		// since push_time; otherwise the first fetch waits for load-more.
		if ((System.currentTimeMillis() - mArticle.push_time) >= 360000) {
			mCommentsController.execute();
		}
		mValidationController = new JumpValidationController(mHandler, VALIDATION,
				new JumpValidationModel(mArticle.id));
		// getVelocityNext() is in seconds, so a value of 30 schedules the first play-count check
		// after 30000 ms; handleOtherThings keeps the cycle going.
		mHandler.sendEmptyMessageDelayed(PLAY_TIMES_VALIDATION, mArticle.getVelocityNext() * 1000);
	}

	private void refreshAttentionTV() {
		// Switches the button between its followed and not-followed text, colour and background,
		// based on the author's current follow flag.
		if (mArticle.author.isFollow()) {
			mAttentionTV.setText("已关注");
			mAttentionTV.setTextColor(Color.parseColor("#8a8a8a"));
			mAttentionTV.setBackgroundResource(R.drawable.video_attentioned_selector);
		} else {
			mAttentionTV.setText("关注" + mArticle.author.getSexInChinese());
			mAttentionTV.setTextColor(Color.parseColor("#ffffff"));
			mAttentionTV.setBackgroundResource(R.drawable.video_attention_selector);
		}
	}

	private void showFooterTips() {
		// The visibility check makes repeated calls harmless, so loadNoMore runs only when the tip
		// first appears.
		if (mBlankFooterTipsTV.getVisibility() != View.VISIBLE) {
			mForbidScroll = true;
			mFooterView.setVisibility(View.VISIBLE);
			mBlankFooterTipsTV.setVisibility(View.VISIBLE);
			mListView.loadNoMore();
		}
	}

	private void hideFooterTips() {
		// Undoes showFooterTips only if the tip is showing; the placeholder footer stays visible
		// either way.
		if (mBlankFooterTipsTV.getVisibility() == View.VISIBLE) {
			mFooterView.setVisibility(View.VISIBLE);
			mBlankFooterTipsTV.setVisibility(View.GONE);
			mForbidScroll = false;
		}
	}

	/**
	 * Report menu for the author: both reasons toast and remove the comment from the local list,
	 * like the non-author path.
	 */
	private void reportDialog(final int position) {
		new AlertDialog.Builder(this).setItems(new String[] { "淫秽暴力", "虚假广告", "取消" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
				case 1:
					ToastUtil.Short("举报成功...");
					deleteComment(position);
					break;
				}
				dialog.dismiss();
			}
		}).create().show();
	}

	private void deleteComment(final int position) {
		LogUtils.d(TAG, "deleteComment:" + position);
		// Expects a list position, not a comment index; it also lowers comment_count and shows the
		// tip once the last comment is gone.
		mComments.remove(position - mListView.getHeaderViewsCount());
		mAdapter.notifyDataSetChanged(mComments);
		mArticle.comment_count--;
		mHeadView.updateCount(mArticle);
		if (mComments.size() == 0) {
			showFooterTips();
		}
	}

	private void likeAnimation(float fromX, float toX, float fromY, float toY, Animation.AnimationListener alistener) {
		// Scales mLikeIV around its centre over 500 ms; the listener, if any, is attached to the
		// scale step inside the set.
		ScaleAnimation scaleAnimation = new ScaleAnimation(fromX, toX, fromY, toY,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(500);
		AnimationSet as = new AnimationSet(true);
		as.addAnimation(scaleAnimation);
		if (alistener != null) {
			scaleAnimation.setAnimationListener(alistener);
		}
		// Fill-after keeps the final scale, so the 1.5 frame stays in place until the return
		// animation starts.
		as.setFillAfter(true);
		mLikeIV.setAnimation(as);
		as.startNow();
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves every clickable view, and it chooses the action by view id.
			switch (v.getId()) {
			case R.id.iv_up:
				onBackPressed();
				break;
			case R.id.rl_video_author:
			case R.id.avatar:
				UiHelper.toUserPage(VideoDetailActivity.this, mArticle.author, mArticle.id,
						REQUEST_CODE_USER_PAGE);
				break;
			case R.id.attention:
				if (!UiHelper.isLogin()) {
					UiHelper.toLogin(VideoDetailActivity.this);
				} else {
					StatusModel model = null;
					// The current follow flag decides whether the unfollow or the follow endpoint
					// is called; the flag is only flipped in the ATTENTION_FLAG result.
					if (mArticle.author.isFollow()) {
						model = new StatusModel(String.format("http://api.video.example/api/v1/user/%1$s/unfollow", mArticle.author.id));
					} else {
						model = new StatusModel(String.format("http://api.video.example/api/v1/user/%1$s/follow", mArticle.author.id));
					}
					model.setReqAsPost();
					mStatusController = new StatusController(mHandler, ATTENTION_FLAG, model);
					mStatusController.execute();
				}
				break;
			// toVote checks the login itself.
			case R.id.iv_vote:
				toVote();
				break;
			case R.id.iv_comment:
				if (!UiHelper.isLogin()) {
					UiHelper.toLogin(VideoDetailActivity.this);
				} else {
					// The comment button always opens a plain comment, so any earlier reply target
					// is cleared first.
					mReplyTo = null;
					mRefComment = null;
					showInputBox("");
				}
				break;
			case R.id.iv_share:
				// Tells the share screen whether the header has finished caching the video; a
				// RESULT_OK return raises forward_count in onActivityResult.
				UiHelper.toShareVideo(VideoDetailActivity.this, mArticle,
						mHeadView.isCacheComplete(), REQUEST_CODE_SHARE);
				break;
			case R.id.send:
				comment();
				break;
			}
		}
	};

	public void toManageVideo() {
		// Item 0 hides the video from its tag through a GET request; items 1 and 2 are sent as
		// report types 1 and 2 without change.
		new AlertDialog.Builder(this).setItems(R.array.video_detail_manage_report_items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						 switch (which) {
						 case 0:
						 // Sends the tag id and the article id as query parameters.
						 Map<String, String> params = new HashMap<String, String>();
						 params.put("tag_id", Long.toString(mArticle.tag_id));
						 params.put("pic_id", Long.toString(mArticle.id));

						 StatusModel model = new StatusModel(
						 "http://api.video.example/api/v1/tag/hide");
						 model.setReqAsGet();
						 model.setParams(params);
						 mStatusController = new
						 StatusController(mHandler,
						 HIDE_CHANNEL_VIDEO_FLAG, model);
						 mStatusController.execute();
						
						 showSavingDialog(R.string.video_detail_hide_processing);
						 break;
						 case 1:
						 case 2:
						 doReportVideo(which);
						 break;
						 }
					}
				}).create().show();
	}

	public void toReportVideo() {
		new AlertDialog.Builder(this).setTitle("视频：" + mArticle.content).setItems(
				R.array.video_detail_report_items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
						case 1:
							// The report items are 0-based and the report types 1-based: item 0
							// sends type 1, item 1 sends type 2.
							int type = which + 1;
							doReportVideo(type);
							break;
						}
					}
				}).create().show();
	}

	public void toDeleteVideo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.video_detail_delete_hint)
				.setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Map<String, String> params = new HashMap<String, String>();
						// The deletion is a POST with delete_type set_tag; on success the
						// DELETE_VIDEO_FLAG case returns the deleted id to the caller and
						// finishes.
						params.put("delete_type", "set_tag");

						StatusModel model = new StatusModel(String.format("http://api.video.example/api/v1/pic/%1$s/delete", mArticle.id));
						model.setReqAsPost();
						model.setParams(params);
						StatusController controller = new StatusController(mHandler,
								DELETE_VIDEO_FLAG, model);
						controller.execute();

						showSavingDialog(R.string.video_detail_delete_processing);
					}
				}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Re-runs the controller built in init() or onActivityResult; the next-page state is kept
		// by that controller and its model.
		mCommentsController.execute();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Restarts the play-count check cycle, which handleOtherThings stops rescheduling while
		// the counter is paused.
		if (mArticle.velocity != null) {
			mHandler.sendEmptyMessageDelayed(PLAY_TIMES_VALIDATION, mArticle.getVelocityNext() * 1000);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause stopped the header video, so it is set up again with the same callback as in
		// init().
		if (mOnPaused) {
			// re-set the view so the video plays again after a pause
			mOnPaused = false;
			mHeadView.setView(mArticle, mProgressBar, new HideKeyboardCallback() {
				@Override
				public boolean hideKeyboard() {
					boolean hided = false;
					if (mCommentLL.getVisibility() == View.VISIBLE) {
						hideInputBox();
						hided = true;
					}
					return hided;
				}
			});
		}
		// Closes any open comment box on return, saving its text as a draft.
		hideInputBox();
		// Pairs with the release in onPause.
		mWakeLock.acquire();
		mPlayTimesTV.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops playback and the counter; the counter's paused state also stops the play-count
		// checks.
		mOnPaused = true;
		mWakeLock.release();
		mHeadView.stop();
		mPlayTimesTV.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHeadView.release();
		// Only controllers that were created are released; the like and comment controllers are
		// built on first use.
		if (mCommentsController != null) {
			mCommentsController.release();
		}
		if (mVideoLikeController != null) {
			mVideoLikeController.release();
		}
		if (mCommentController != null) {
			mCommentController.release();
		}
		if (mValidationController != null) {
			mValidationController.release();
		}
	}

	@Override
	protected void getDataSuccessed(int flag, Object object) {
		switch (flag) {
		case COMMENTS_FLAG:
			// Success callback: each case applies one request's result to mArticle and the views,
			// chosen by flag.
			if (mComments == null) {
				mComments = new ArrayList<Comment>();
			}

			List<Comment> data = ((CommentsValueObject) object).comments.comments;
			if (data != null && data.size() != 0) {
				// The first non-empty page replaces the preview comments from the article, so they
				// do not appear twice.
				if (mIsFirstTimePullComment) {
					mComments.clear();
					mIsFirstTimePullComment = false;
				}

				mComments.addAll(data);
				mAdapter.notifyDataSetChanged(mComments);
				mListView.stopLoadMore(true);
				hideFooterTips();
			} else {
				// An empty page ends paging; if the list is still empty, the tip is shown just
				// below.
				mListView.loadNoMore();
				mFooterView.setVisibility(View.VISIBLE);
			}
			if (mComments.size() == 0) {
				showFooterTips();
			}
			break;
		case LIKE_FLAG:
			// The like state is flipped only after the server accepts it, and vote_count moves
			// with it by one.
			mArticle.voted = !mArticle.voted;
			LogUtils.d(TAG, "like:" + mArticle.voted);
			if (mArticle.voted) {
				mLikeIV.setChecked(true);
				mArticle.vote_count++;
			} else {
				mLikeIV.setChecked(false);
				mArticle.vote_count--;
			}
			mLikeIV.clearAnimation();
			mHeadView.updateCount(mArticle);
			break;
		case COMMENT_FLAG:
			// Sent comments are added locally instead of reloading: the new comment goes first in
			// the list, dated now and written by the current user.
			hideLoadingDialog();
			String text = mCommentET.getText().toString();
			mCommentET.setText("");
			hideInputBox();
			Comment comment = new Comment();
			comment.id = ((CommentValueObject) object).commentResponse.id;
			comment.content = text;
			comment.created_at = System.currentTimeMillis();
			comment.author = PreferenceUtils.instance().getUser();
			// mReplyTo has to be read before deleteDraft clears it.
			comment.reply_to = mReplyTo;
			if (mComments == null) {
				mComments = new ArrayList<Comment>();
			}
			mComments.add(0, comment);
			mAdapter.notifyDataSetChanged(mComments);
			mArticle.comment_count++;
			mHeadView.updateCount(mArticle);
			hideFooterTips();
			// hideInputBox just saved the emptied text as a draft, and this removes that entry and
			// clears the reply target.
			deleteDraft();
			break;
		case ATTENTION_FLAG:
			mStatusController.release();
			// The follow flag is flipped and the button redrawn only after the request succeeds.
			mArticle.author.is_follow = mArticle.author.is_follow ? false : true;
			refreshAttentionTV();
			break;
		case VIDEO_DETAIL:
			// Replaces the partial article with the full one and then runs the setup that initData
			// put off.
			mArticle = ((ArticleValueObject) object).articleResponse.feed;
			init();
			break;
		case VALIDATION:
			ValidationValueObject.ValidationReponse response = ((ValidationValueObject) object).validationReponse;
			// Keeps the old velocity when the response has none, then moves the counter toward the
			// server's view count.
			if (response.velocity != null) {
				mArticle.velocity = response.velocity;
			}
			mPlayTimesTV.adjustExtraCount(response.view_count, response.getVelocitySpeed(),
					response.getVelocityDuration());
			break;
		case HIDE_CHANNEL_VIDEO_FLAG:
			hideSavingDialog();
			ToastUtil.Short(R.string.video_detail_hide_success);
			break;
		case DELETE_VIDEO_FLAG:
			hideSavingDialog();
			// The caller gets the deleted article's id through the result, and then the screen
			// closes.
			Intent resultIntent = new Intent();
			resultIntent.putExtra("deleteArticleId", mArticle.id);
			setResult(RESULT_OK, resultIntent);
			
			ToastUtil.Short(R.string.video_detail_delete_success);
			finish();
			break;
		case REPORT_VIDEO_FLAG:
			hideSavingDialog();
			ToastUtil.Short(R.string.video_detail_report_success);
			break;
		}
	}

	@Override
	protected void getDataFailed(int flag, int errCode, String errMsg) {
		// Failure callback: it undoes in-progress UI for the failed flag and shows the server
		// message, except for play-count checks and likes.
		if (flag == COMMENTS_FLAG) {
			mListView.stopLoadMore(false);
		}
		if (COMMENT_FLAG == flag) {
			hideLoadingDialog();
		}
		if (ATTENTION_FLAG == flag) {
			mStatusController.release();
			// For the codes -605 and -606, the follow flag is still flipped, as on success.
			if (errCode == -605 || errCode == -606) {
				mArticle.author.is_follow = mArticle.author.is_follow ? false : true;
				refreshAttentionTV();
			}
		}
		if (LIKE_FLAG == flag) {
			mLikeIV.clearAnimation();
		}
		
		if (VIDEO_DETAIL == flag) {
			// For -303 the screen closes; for -101 a network-error placeholder is shown; any other
			// error shows the generic empty view with retry.
			if (errCode == -303) {
				finish();
			} else if (errCode == -101) {
				mEmptyView.setEmptyContent(R.drawable.ic_empty_network_error, R.string.empty_network_error, this);
			} else {
				mEmptyView.setVisibility(View.VISIBLE);
				mEmptyView.setEmptyContent(this);
			}
			mVideoDetailProgressBar.setVisibility(View.INVISIBLE);
		}

		hideSavingDialog();
		// The saving dialog is hidden for every failure, whichever request failed.
		if (!TextUtils.isEmpty(errMsg) && VALIDATION != flag && LIKE_FLAG != flag) {
			ToastUtil.Short(errMsg);
		}
	}

	@Override
	protected void handleOtherThings(Message msg) {
		super.handleOtherThings(msg);
		// While the counter is paused the cycle stops, because no new message is posted; onRestart
		// starts it again.
		if (PLAY_TIMES_VALIDATION == msg.what) {
			if (!mPlayTimesTV.mIsPaused) {
				mValidationController.execute();
				// Removing pending messages first keeps a single check chain, even when onRestart
				// has already posted one.
				mHandler.removeMessages(PLAY_TIMES_VALIDATION);
				mHandler.sendEmptyMessageDelayed(PLAY_TIMES_VALIDATION, mArticle.getVelocityNext() * 1000);
			}
		}
	}

	/**
	 * Draft key for a plain comment that replies to no one.
	 */
	private final String DRAFT = "draft";

	private void deleteDraft() {
		// Uses the same key rule as addDraft, then clears both reply targets.
		String replyName = mReplyTo == null ? DRAFT : mReplyTo.name;
		mDrafts.remove(replyName);
		mReplyTo = null;
		mRefComment = null;
	}

	private void addDraft() {
		// Stores the current text, even when empty, under the reply target's name or DRAFT.
		String replyName = mReplyTo == null ? DRAFT : mReplyTo.name;
		mDrafts.put(replyName, mCommentET.getText().toString());
	}

	private void showInputBox(String refUser) {
		// An empty target name means a plain comment, which uses the DRAFT key.
		if (TextUtils.isEmpty(refUser)) {
			refUser = DRAFT;
		}
		mCommentET.setText("");
		// With no saved plain draft, the generic hint shows. A reply target without a saved draft
		// gets a "reply to" hint. Otherwise the saved text is restored: with a draft "hi" saved
		// for target "Ann", reopening the reply to Ann fills in "hi".
		if (refUser.endsWith(DRAFT) && TextUtils.isEmpty(mDrafts.get(DRAFT))) {
			mCommentET.setHint("说点什么吧...");
		} else if (!mDrafts.containsKey(refUser)) {
			mCommentET.setHint("回复 " + refUser + ": ");
		} else {
			mCommentET.setText(mDrafts.get(refUser));
		}
		mCommentLL.setVisibility(View.VISIBLE);
		mBottomBar.setVisibility(View.GONE);
		mCommentET.setFocusable(true);
		mCommentET.requestFocus();
		// Comments are capped at 120 characters by the length filter, which names a string
		// resource for the too-long message.
		InputFilter[] filters = {new TextLengthFilter(120, R.string.video_detail_comment_too_long)};
		mCommentET.setFilters(filters);
		KeyBoardUtils.toggleSoftInput(this);
	}

	private void hideInputBox() {
		// Saves the draft before hiding, so closing the box never loses the typed text.
		addDraft();
		mCommentLL.setVisibility(View.GONE);
		KeyBoardUtils.hideSoftInput(this);
		// The bottom bar comes back 500 ms later, after the keyboard hide has begun.
		mBottomBar.postDelayed(new Runnable() {
			@Override
			public void run() {
				mBottomBar.setVisibility(View.VISIBLE);
			}
		}, 500);
	}

	private void comment() {
		// Whitespace-only input is rejected with a toast, and no request is made.
		String content = mCommentET.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			ToastUtil.Short("请输入内容...");
		} else {
			if (mCommentModel == null) {
				mCommentModel = new CommentModel(mArticle.id);
			}
			// An id of 0 stands for "no reply target" and "no referenced comment".
			mCommentModel.setParams(content, mReplyTo == null ? 0 : mReplyTo.id, mRefComment == null ? 0
					: mRefComment.id);
			if (mCommentController == null) {
				mCommentController = new CommentController(mHandler, COMMENT_FLAG, mCommentModel);
			}
			mCommentController.execute();
			showLoadingDialog();
		}
	}

	/**
	 * Creates the dialog once and reuses it; COMMENT_FLAG success or failure closes it.
	 */
	private void showLoadingDialog() {
		if (mDialog == null) {
			mDialog = new ProgressDialog(VideoDetailActivity.this);
			mDialog.setMessage("评论发送中...");
		}
		mDialog.show();
	}

	private void hideLoadingDialog() {
		// The cancel waits 1000 ms, so the sending dialog stays up for at least that long after
		// the result arrives.
		if (mDialog.isShowing()) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mDialog.cancel();
				}
			}, 1000);
		}
	}

	@Override
	public void onBackPressed() {
		mHeadView.release();

		// Only a preview goes back to the caller: the article's comment list is rebuilt from the
		// first comments shown.
		if (mArticle.comments == null) {
			mArticle.comments = new ArrayList<Comment>();
		} else {
			mArticle.comments.clear();
		}
		// Stops after four comments; with fewer, all of them are copied.
		int i = 0;
		for (Comment comment : mComments) {
			mArticle.comments.add(comment);
			i++;
			if (i >= 4) {
				break;
			}
		}

		// The view count comes from the animated counter, so the caller sees the count as it was
		// last shown.
		mArticle.view_count = mPlayTimesTV.getKnowCount();
		Intent resultIntent = new Intent();
		resultIntent.putExtra("article", mArticle);
		setResult(RESULT_OK, resultIntent);
		
		// When this screen is the top activity, the main activity is brought forward first, so
		// that leaving does not close the app.
		if (UiHelper.isTopActivity(this)) {
            Intent mainIntent = new Intent();
            mainIntent.setClass(getActivity(), MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(mainIntent);
		}
		super.onBackPressed();
	}

	private void doReportVideo(int type) {
		// Sends the tag, the creator, the reporting user and the numeric report type; success
		// shows a toast through REPORT_VIDEO_FLAG.
		Map<String, String> params = new HashMap<String, String>();
		params.put("tag_id", Long.toString(mArticle.tag_id));
		params.put("creator_id", Long.toString(mArticle.author.id));
		params.put("informer_id", Long.toString(PreferenceUtils.instance().getUserId()));
		params.put("type", Integer.toString(type));
		StatusModel model = new StatusModel(String.format("http://api.video.example/api/v1/pic/%1$s/report", mArticle.id));
		model.setReqAsPost();
		model.setParams(params);
		StatusController controller = new StatusController(mHandler, REPORT_VIDEO_FLAG, model);
		controller.execute();

		showSavingDialog(R.string.video_detail_report_processing);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful share raises the forward count by one.
		if (requestCode == REQUEST_CODE_SHARE && resultCode == RESULT_OK) {
			mArticle.forward_count++;
			mHeadView.updateCount(mArticle);
		} else if (requestCode == REQUEST_CODE_USER_PAGE && resultCode == RESULT_OK) {
			if (data != null) {
				boolean isFollow = data.getBooleanExtra("isFollow", false);
				mArticle.author.is_follow = isFollow;
				refreshAttentionTV();
				
				Article article = (Article) data.getSerializableExtra("article");
				// The returned article is used only if it is this video; its counts replace the
				// local ones.
				if (article != null && article.id == mArticle.id) {
					mArticle.vote_count = article.vote_count;
					mArticle.view_count = article.view_count;
					mArticle.voted = article.voted;
					mArticle.comment_count = article.comment_count;
					mArticle.forward_count = article.forward_count;
					mArticle.comments = article.comments;
					mArticle.author.is_follow = article.author.is_follow;
					
					mLikeIV.setChecked(mArticle.voted);
					if (mComments == null) {
						mComments = new ArrayList<>();
					} else {
						mComments.clear();
					}
					// The old comments controller is released, and comments are fetched again from
					// the first page into the list cleared above.
					if (mCommentsController != null) {
						mCommentsController.release();
					}
					mCommentsController = new CommentsController(mHandler, COMMENTS_FLAG, new CommentsModel(mArticle.id));
					mCommentsController.execute();
				}
			}
		}
	}

	public void toVote() {
		if (!UiHelper.isLogin()) {
			UiHelper.toLogin(this);
		} else {
			// The controller is built on first use with the opposite of the current like state,
			// and later taps reuse that controller.
			if (mVideoLikeController == null) {
				mVideoLikeController = new VideoLikeController(mHandler, LIKE_FLAG, new VideoLikeModel(
						mArticle.id, !mArticle.voted));
			}
			mVideoLikeController.execute();
			// Plays a pulse: 1.0 to 1.5 over 500 ms, then back to 1.0 over another 500 ms; the
			// LIKE_FLAG result or a failure clears it.
			likeAnimation(1.0f, 1.5f, 1.0f, 1.5f, new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					likeAnimation(1.5f, 1.0f, 1.5f, 1.0f, null);
				}
			});
		}
	}

	@Override
	public void onEmptyClick(View v) {
		// Retry from the empty placeholder runs the article request again.
		mEmptyView.setVisibility(View.INVISIBLE);
		requestVideoDetail();
	}
}
