/*
 * Shows a user's profile page: a parallax header with the user's details and a follow or edit
 * button, above a two-page pager of that user's videos and followed channels. onCreate first draws
 * the user passed in the intent, then a UserController fetch (FLAG_USER_INFO) replaces it with
 * server data and builds the pager adapter in getDataSuccessed or getDataFailed. Follow taps
 * update the count and button at once, then a StatusController request (FLAG_USER_FOLLOW) confirms
 * the change or, on failure, undoes it. Scrolling fades in a white header and a floating copy of
 * the tab bar. The caller gets the final follow state back when the page closes.
 */
package qsbk.app.ye.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.StatusController;
import qsbk.app.ye.controller.UserController;
import qsbk.app.ye.model.StatusModel;
import qsbk.app.ye.model.UserModel;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.model.bean.UserValueObject;
import qsbk.app.ye.network.UserReqAction;
import qsbk.app.ye.ui.MainActivity;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.ui.widget.parallax.OnOverScrollByListener;
import qsbk.app.ye.ui.widget.parallax.ParallaxScrollView;
import qsbk.app.ye.util.EmotionUtils;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.ToastUtil;
import qsbk.app.ye.util.UiHelper;
import qsbk.app.ye.util.WindowUtils;

public class UserPageActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Request flags passed to the controllers; getDataSuccessed and getDataFailed switch on them
	 * to tell the profile fetch from a follow or unfollow call.
	 */
	private static final int FLAG_USER_INFO = 0;
	private static final int FLAG_USER_FOLLOW = 1;
	private static final int REQUEST_EDIT = 100;
	
	private User mUser;
	/**
	 * Feed articles from profile responses; each successful fetch appends to this list, and it is
	 * handed to the video page when the adapter is built.
	 */
	private ArrayList<Article> mItems = new ArrayList<>();
	private UserController mController;
	private StatusController mStatusController;
	private StatusModel mStatusModel;
	/**
	 * Cleared once a profile response arrives with a non-null value object.
	 */
	public boolean mRefreshUserDataRequired = true;
	
	private ParallaxScrollView mScrollView;
	
	private ViewPager mViewPager;
	
	private ProgressBar progressBar;
	
	private LinearLayout llHeader;
	private ImageView ivUp;
	private TextView tvTitle;
	private View lineHeaderBottom;
	private ImageView ivImage;
	private LinearLayout llUserInfo;
	private TextView tvName;
	private TextView tvLocation;
	private TextView tvAstrology;
	private ImageView ivGender;
	private SimpleDraweeView ivAvatar;
	private TextView tvFriendCount;
	private TextView tvFollowCount;
	private LinearLayout llAction;
	private ImageView ivIcon;
	private TextView btnAction;
	private TextView tvIntro;
	private LinearLayout llTabBar;
	private LinearLayout llTabVideo;
	private TextView tvVideoCount;
	private LinearLayout llTabChannel;
	private TextView tvChannelCount;
	private LinearLayout llFloatTabBar;
	
	private LinearLayout llFloatTabVideo;
	private TextView tvFloatVideoCount;
	private LinearLayout llFloatTabChannel;
	private TextView tvFloatChannelCount;
	
	private FrameLayout mContainer;
	/**
	 * Guards setViewPagerHeight so it runs only on the first window focus change, once layout has
	 * given the views real heights.
	 */
	private boolean hasSetViewHeight = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The "user" extra is required: every render below reads mUser. A missing "articleId"
		// leaves fromArticleId at -1.
		Intent intent = getIntent();
		if (intent != null){
			mUser = (User) intent.getSerializableExtra("user");
			fromArticleId = intent.getLongExtra("articleId", -1);
		}
		
		// Draws the passed-in user right away with the action button disabled and showing a
		// loading label; the views must already be bound when super.onCreate returns.
		setUserInfoViewContent(true);
		setPageSelectItem(0);
		
		String url = String.format("http://api.example/api/v1/user/%1$s", mUser.id);
		mController = new UserController(mHandler, FLAG_USER_INFO, new UserModel(new UserReqAction(url)));
		forceRefresh();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_user_page;
	}

	@Override
	protected void initView() {
		llHeader = (LinearLayout) findViewById(R.id.header);
		ivUp = (ImageView) findViewById(R.id.iv_up);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		lineHeaderBottom = findViewById(R.id.line_header_bottom);
		
		tvName = (TextView) findViewById(R.id.tv_name);
		tvLocation = (TextView) findViewById(R.id.tv_location);
		tvAstrology = (TextView) findViewById(R.id.tv_astrology);
		ivGender = (ImageView) findViewById(R.id.iv_gender);
		
		ivAvatar = (SimpleDraweeView) findViewById(R.id.iv_avatar);
		tvFriendCount = (TextView) findViewById(R.id.tv_friend_count);
		tvFollowCount = (TextView) findViewById(R.id.tv_follow_count);
		
		llAction = (LinearLayout) findViewById(R.id.ll_action);
		ivIcon = (ImageView) findViewById(R.id.iv_icon);
		btnAction = (TextView) findViewById(R.id.btn_action);
		
		tvIntro = (TextView) findViewById(R.id.tv_intro);
		llTabBar = (LinearLayout) findViewById(R.id.ll_tab_bar);
		llTabVideo = (LinearLayout) findViewById(R.id.ll_tab_video);
		llTabVideo.setOnClickListener(this);
		tvVideoCount = (TextView) findViewById(R.id.tv_video_count);
		llTabChannel = (LinearLayout) findViewById(R.id.ll_tab_channel);
		llTabChannel.setOnClickListener(this);
		tvChannelCount = (TextView) findViewById(R.id.tv_channel_count);
		llFloatTabBar = (LinearLayout) findViewById(R.id.ll_float_tab_bar);
		llFloatTabVideo = (LinearLayout) findViewById(R.id.ll_float_tab_video);
		llFloatTabVideo.setOnClickListener(this);
		tvFloatVideoCount = (TextView) findViewById(R.id.tv_float_video_count);
		llFloatTabChannel = (LinearLayout) findViewById(R.id.ll_float_tab_channel);
		llFloatTabChannel.setOnClickListener(this);
		tvFloatChannelCount = (TextView) findViewById(R.id.tv_float_channel_count);
		
		ivImage = (ImageView) findViewById(R.id.iv_image);
		mContainer = (FrameLayout) findViewById(R.id.fl_container);
		llUserInfo = (LinearLayout) findViewById(R.id.ll_user_info);
		mScrollView = (ParallaxScrollView) findViewById(R.id.scroll_view);
		mScrollView.setImageViewToParallax(ivImage);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// With only two pages, a limit of 2 keeps both fragments alive while switching tabs.
		mViewPager.setOffscreenPageLimit(2);
	}
	
	@Override
	protected void initData() {
		
		ivUp.setImageResource(R.drawable.back_white_selector);
		ivUp.setOnClickListener(this);
		
		findViewById(R.id.iv_action).setVisibility(View.GONE);
		// The header starts transparent over the background image; changeAlphaByScrollY makes it
		// white once the avatar scrolls past.
		llHeader.setBackgroundColor(getResources().getColor(R.color.transparent));
		lineHeaderBottom.setVisibility(View.INVISIBLE);
		
		// Tabs stay disabled until a profile response arrives, so the pages cannot be switched
		// before there is data.
		llTabVideo.setEnabled(false);
		llTabChannel.setEnabled(false);
		llFloatTabVideo.setEnabled(false);
		llFloatTabChannel.setEnabled(false);
		
		ivAvatar.setOnClickListener(this);
		tvFriendCount.setOnClickListener(this);
		tvFollowCount.setOnClickListener(this);
		llAction.setOnClickListener(this);
		
		mScrollView.addOnScrolledListener(new OnOverScrollByListener() {
			
			// Both the over-scroll callback and the scroll-change callback feed
			// changeAlphaByScrollY, so the header also updates during over-scroll. Returning false
			// leaves the scroll view's own handling unchanged.
			@Override
			public boolean overScrollBy(int deltaX, int deltaY, int scrollX,
					int scrollY, int scrollRangeX, int scrollRangeY,
					int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
				
				changeAlphaByScrollY(scrollY);
				return false;
			}
		});
		
		mScrollView.setOnScrollChangeListener(new ParallaxScrollView.OnScrollChangeListener() {
			
			@Override
			public void onScrollChange(int x, int y, int oldx, int oldy) {
				int scrollY = mScrollView.getScrollY();
				changeAlphaByScrollY(scrollY);
			}
		});
	}
	
	private void setUserPageAdapter(){
		
		// Builds an adapter when there is none yet, or rebuilds it when feed items exist so the
		// video page is created with them. A failed fetch after an adapter exists, with no items,
		// leaves the pager unchanged.
		if (mViewPager.getAdapter() == null || mItems.size() > 0) {
			UserPagerAdapter adapter = new UserPagerAdapter(getSupportFragmentManager());
			mViewPager.setAdapter(adapter);
			mViewPager.setOnPageChangeListener(adapter);
			mViewPager.setCurrentItem(0);
		}
	}
	
	/**
	 * Shows the spinner and starts the profile fetch; the result comes back through
	 * getDataSuccessed or getDataFailed with FLAG_USER_INFO.
	 */
	public void forceRefresh(){
		
		showLoading();
		mController.execute();
	}
	
	public void showLoading(){
		
		progressBar.setVisibility(View.VISIBLE);
	}
	
	public void hideLoading(){
		
		progressBar.setVisibility(View.GONE);
	}

	@Override
	protected void getDataSuccessed(int flag, Object object) {
		super.getDataSuccessed(flag, object);
		
		switch (flag) {
		case FLAG_USER_INFO:
			
			progressBar.setVisibility(View.INVISIBLE);
			
			UserValueObject uvo = (UserValueObject) object;
			// A null value object skips the update and leaves the tabs disabled, but the adapter
			// is still set below so the pages appear.
			if (uvo != null){
				mRefreshUserDataRequired = false;
				if (uvo.hasUser()){
					mUser = uvo.getUser();
					if (mUser.isMe()) {
						// Only the signed-in user's own profile is saved to preferences, keeping
						// the stored copy in step with the server.
						PreferenceUtils.instance().setUser(mUser);
					}
					setUserInfoViewContent(false);
				}
				if (uvo.hasFeeds()){
					mItems.addAll(uvo.getFeeds());
				}
				llTabVideo.setEnabled(true);
				llTabChannel.setEnabled(true);
				llFloatTabVideo.setEnabled(true);
				llFloatTabChannel.setEnabled(true);
				
			}
			setUserPageAdapter();
			break;
		case FLAG_USER_FOLLOW:
			llAction.setEnabled(true);
			// instantiateItem returns the fragment the adapter already holds at page 0, so the
			// video page learns the follow state that was just confirmed.
			UserVideoFragment fragment = (UserVideoFragment) mViewPager.getAdapter().instantiateItem(mViewPager, 0);
			fragment.refreshAttentionRelation(mUser.is_follow);
			break;
		}
	}
	
	/**
	 * When hasDetail is true the data is only the preliminary copy from the intent, so the follow
	 * button is disabled and shows a loading label; when false the button is set from the real
	 * follow state.
	 */
	private void setUserInfoViewContent(boolean hasDetail){
		
		ivImage.setImageResource(UiHelper.getUserPageBackgroundResId(mUser.id));
		
		tvName.setText(mUser.name);
		
		tvLocation.setText(mUser.getLocation());
		tvLocation.setVisibility(!TextUtils.isEmpty(mUser.getLocation()) ? View.VISIBLE : View.GONE);
		tvAstrology.setText(mUser.astrology);
		tvAstrology.setVisibility(!TextUtils.isEmpty(mUser.astrology) ? View.VISIBLE : View.GONE);
		if (mUser.isMan()){
			ivGender.setImageResource(R.drawable.ic_gender_man);
			ivGender.setVisibility(View.VISIBLE);
		} else if (mUser.isFemale()) {
			ivGender.setImageResource(R.drawable.ic_gender_female);
			ivGender.setVisibility(View.VISIBLE);
		} else {
			// Neither man nor female: the gender icon is cleared and hidden.
			ivGender.setImageResource(0);
			ivGender.setVisibility(View.GONE);
		}
		
		String avatar = mUser.headurl;
		UiHelper.loadAvatar(ivAvatar, avatar);
		
		// The friend-count label shows follow_count and the follow-count label shows
		// followed_count; setFansCount changes the latter.
		tvFriendCount.setText(getString(R.string.user_friend_count, mUser.follow_count));
		tvFollowCount.setText(getString(R.string.user_follow_count, mUser.followed_count));
		if (hasDetail){
			btnAction.setText(R.string.user_loading);
			llAction.setBackgroundResource(R.drawable.ic_btn_follow_unclickable);
			llAction.setEnabled(false);
		} else {
			setBtnActionViewContent();
		}
		
		tvIntro.setVisibility(TextUtils.isEmpty(mUser.intro) ? View.GONE : View.VISIBLE);
		if (!TextUtils.isEmpty(mUser.intro)){
			// The intro goes through EmotionUtils at the view's text size, so emoticons in it
			// match the text height.
			tvIntro.setText(EmotionUtils.getText(mUser.intro, tvIntro.getTextSize()));
		}
		
		tvVideoCount.setText(Integer.toString(mUser.pic_count));
		tvChannelCount.setText(Integer.toString(mUser.tag_count));
		
		// The floating tab bar repeats the inline counts so both stay the same while it is shown.
		tvFloatVideoCount.setText(Integer.toString(mUser.pic_count));
		tvFloatChannelCount.setText(Integer.toString(mUser.tag_count));
	}
	
	/**
	 * Picks one of three button states: edit for the user's own page, "followed" when already
	 * following, otherwise a follow label, where "him" is used for men and for an undefined gender
	 * and "her" for the rest.
	 */
	private void setBtnActionViewContent(){
		
		if (mUser.isMe()){
			btnAction.setText(R.string.user_edit);
			ivIcon.setVisibility(View.VISIBLE);
			llAction.setBackgroundResource(R.drawable.btn_follow_selector);
			llAction.setEnabled(true);
		} else if (mUser.isFollow()){
			ivIcon.setVisibility(View.GONE);
			btnAction.setText(R.string.user_followed);
			llAction.setBackgroundResource(R.drawable.btn_followed_selector);
			llAction.setEnabled(true);
		} else {
			ivIcon.setVisibility(View.GONE);
			if (mUser.isMan() || mUser.isUndefined()){
				btnAction.setText(R.string.user_follow_him);
			} else {
				btnAction.setText(R.string.user_follow_her);
			}
			llAction.setBackgroundResource(R.drawable.btn_follow_selector);
			llAction.setEnabled(true);
		}
	}
	
	@Override
	protected void getDataFailed(int flag, int errCode, String errMsg) {
		super.getDataFailed(flag, errMsg);
		
		switch (flag) {
		case FLAG_USER_INFO:
			// On failure the adapter is still set so the pages show; with no adapter yet, one is
			// created with whatever items are present.
			progressBar.setVisibility(View.INVISIBLE);
			setUserPageAdapter();
			break;
		case FLAG_USER_FOLLOW:
			ToastUtil.Short(errMsg);
			
			// for these two error codes the follow state is left as it is
			if (errCode != -605 && errCode != -606){
				// Undoes the optimistic change made in requestFollow. For example, a follow tap
				// set is_follow to true and added 1 to the count; on failure it flips back to
				// false and setFansCount(-1) restores the count.
				mUser.is_follow = !mUser.is_follow;
				if (mUser.isFollow()){
					setFansCount(1);
				} else {
					setFansCount(-1);
				}
			}
			setBtnActionViewContent();
			// Re-enables the button that requestFollow disabled while the request was in flight.
			llAction.setEnabled(true);
			break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if(ivImage != null){
			ivImage.requestFocus();
			ivImage.requestFocusFromTouch();
		}
		
		if (!hasSetViewHeight){
			hasSetViewHeight = true;
			// Deferred to the first focus change because the scroll view and user-info heights are
			// still 0 before layout.
			setViewPagerHeight();
		}
	}
	
	private void setViewPagerHeight(){
		
		// Example: if the scroll view is 1800px tall and 95dp comes to 285px, the pager gets
		// 1515px, so it fills the screen below the pinned tab bar.
		int contentHeight = mScrollView.getHeight();
		int tabBarHeight = WindowUtils.dp2Px(95);
		int userInfoHeight = llUserInfo.getHeight(); 
		
		// Passes the scroll view the user-info height minus the tab-bar height.
		mScrollView.setHitTopHeight(userInfoHeight - tabBarHeight);
		
		int viewPagerHeight = contentHeight - tabBarHeight;
		LinearLayout.LayoutParams vpParams = (LinearLayout.LayoutParams) mViewPager.getLayoutParams();
		vpParams.height = viewPagerHeight;
		mViewPager.setLayoutParams(vpParams);
	}
	
	public void setPageSelectItem(int item){
		
		// All four tabs are cleared first, so exactly one inline and one floating tab are selected
		// for item 0 or 1, and none for any other value.
		llTabVideo.setSelected(false);
		llTabChannel.setSelected(false);
		llFloatTabVideo.setSelected(false);
		llFloatTabChannel.setSelected(false);
		switch (item) {
		case 0:
			llTabVideo.setSelected(true);
			llFloatTabVideo.setSelected(true);
			break;
		case 1:
			llTabChannel.setSelected(true);
			llFloatTabChannel.setSelected(true);
			break;
		}
	}
	
	/**
	 * Feeds the two pages and also listens for page changes to keep both tab bars in step with
	 * swipes. Position 0 is the video page, which other methods reach through
	 * instantiateItem(mViewPager, 0) and cast to UserVideoFragment.
	 */
	private class UserPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

		public UserPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				// Built with the current mItems, which is why setUserPageAdapter rebuilds the
				// adapter after feeds arrive.
				fragment = UserVideoFragment.newInstance(mUser, mItems, true);
				break;
			case 1:
				fragment = UserFollowedChannelFragment.newInstance(mUser);
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int item) {
			if (ivImage != null) {
				ivImage.requestFocus();
				ivImage.requestFocusFromTouch();
			}
			setPageSelectItem(item);
		}
	}

	public ParallaxScrollView getScrollView() {
		return mScrollView;
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.iv_avatar:
			toViewAvatar();
			break;
		case R.id.iv_up:
			
			onBackPressed();
			
			break;
		case R.id.ll_tab_video:
		case R.id.ll_float_tab_video:
			mViewPager.setCurrentItem(0);
			break;
		case R.id.ll_tab_channel:
		case R.id.ll_float_tab_channel:
			mViewPager.setCurrentItem(1);
			break;
		case R.id.tv_friend_count:
			UiHelper.toFollowList(this, mUser);
			break;
		case R.id.tv_follow_count:
			UiHelper.toFollowedList(this, mUser);
			break;
		case R.id.ll_action:
			// A logged-out user is sent to login instead; otherwise the button opens the editor on
			// one's own page or toggles the follow.
			if (!UiHelper.isLogin()) {
				UiHelper.toLogin(this);
				break;
			}
			if (mUser.isMe()){
				toEdit();
			} else {
				requestFollow();
			}
			break;
		}
	}
	
	private void toViewAvatar(){
		
		UiHelper.toViewLargeImage(this, mUser.headurl);
	}
	
	private Intent resultIntent = new Intent();
	private long fromArticleId;
	@Override
	public void onBackPressed() {
		
		// Always returns RESULT_OK with the current follow state, plus the article when
		// onActivityResult stored one, so the caller can refresh its own copy.
		resultIntent.putExtra("isFollow", mUser.is_follow);
		setResult(RESULT_OK, resultIntent);
		
		super.onBackPressed();
	}
	
	private void toEdit(){
		
		Intent intent = new Intent();
		intent.setClass(this, EditActivity.class);
		intent.putExtra("user", mUser);
		startActivityForResult(intent, REQUEST_EDIT);
	}
	
	/**
	 * Optimistic update: the URL and the count change are chosen from the state before the flip,
	 * then is_follow is flipped and the button redrawn at once. The button stays disabled until
	 * the success or failure handler re-enables it.
	 */
	private void requestFollow(){
		
		String url;
		if (mUser.isFollow()){
			url = "http://api.example/api/v1/user/%1$s/unfollow";
			setFansCount(-1);
		} else {
			url = "http://api.example/api/v1/user/%1$s/follow";
			setFansCount(1);
		}
		url = String.format(url, mUser.id);
		// Detaches the previous model and releases the previous controller before starting a new
		// request.
		if (mStatusModel != null) mStatusModel.removeListener();
		if (mStatusController != null) mStatusController.release();
		mStatusModel = new StatusModel(url);
		mStatusController = new StatusController(mHandler, FLAG_USER_FOLLOW, mStatusModel);
		mStatusController.execute();
		mUser.is_follow = mUser.is_follow ? false : true;
		setBtnActionViewContent();
		llAction.setEnabled(false);
	}
	
	private void setFansCount(int delta){
		// Adjusts followed_count by delta (+1 or -1) and redraws only the follow-count label.
		mUser.followed_count += delta;
		tvFollowCount.setText(getString(R.string.user_follow_count, mUser.followed_count));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK && data != null){
			User user = (User) data.getSerializableExtra("user");
			if (user != null){
				mUser = user;
			}
			// Runs whenever the editor returns RESULT_OK with data, redrawing from the returned
			// user or, if none came back, from the current one.
			setUserInfoViewContent(false);
		}
		
		if (MainActivity.REQUEST_CODE_VIDEO_DETAIL == requestCode 
				&& data != null && resultCode == RESULT_OK) {
			Article article = (Article) data
					.getSerializableExtra("article");
			if (article != null) {
				// Takes the follow state from the returned article's author when it differs,
				// shifting the follower count by one to match and redrawing the button.
				if (mUser.is_follow != article.author.is_follow) {
					mUser.is_follow = article.author.is_follow;
					if (mUser.isFollow()){
						setFansCount(1);
					} else {
						setFansCount(-1);
					}
					setBtnActionViewContent();
				}
				// Only the article this page was opened from is passed back to the caller in
				// onBackPressed.
				if (fromArticleId == article.id) {
					resultIntent.putExtra("article", article);
				}
			}

			long deleteArticleId = data.getLongExtra(
					"deleteArticleId", -1);

			if (-1 != deleteArticleId) {
				// A deleted article lowers pic_count by one first, and the new value goes to both
				// tab bars.
				tvVideoCount.setText(Integer.toString(-- mUser.pic_count));
				tvFloatVideoCount.setText(Integer.toString(mUser.pic_count));
			}
		}
		
		// Every result, whatever its request code, is forwarded to the video page so it can update
		// its list too.
		UserVideoFragment fragment = (UserVideoFragment) mViewPager.getAdapter().instantiateItem(mViewPager, 0);
		fragment.onActivityResult(requestCode, resultCode, data);
	}
	
	private void changeAlphaByScrollY(int scrollY){
		
		// Example: avatar top 300px, tab bar top 900px and 46dp as 138px give
		// headerVisiblePosition 762 and a fade span of 462; at scrollY 531, scrollHeight is 231
		// and alpha is 0.5. Past 762 the header line and floating tab bar are also shown.
		if (scrollY > ivAvatar.getTop()){
			
			ivUp.setImageResource(R.drawable.back_selector);
			
			tvTitle.setText(mUser.name);
			
			llHeader.setBackgroundColor(getResources().getColor(R.color.white));
			
			int headerVisiblePosition = llTabBar.getTop() - WindowUtils.dp2Px(46);
			if (scrollY > headerVisiblePosition){
				lineHeaderBottom.setVisibility(View.VISIBLE);
				llFloatTabBar.setVisibility(View.VISIBLE);
			} else {
				lineHeaderBottom.setVisibility(View.GONE);
				llFloatTabBar.setVisibility(View.GONE);
			}
			
			float height = headerVisiblePosition - ivAvatar.getTop();
			float scrollHeight = scrollY - ivAvatar.getTop();
			float alpha = scrollHeight/height;
			ViewHelper.setAlpha(llHeader, alpha);
			ViewHelper.setAlpha(llFloatTabBar, alpha);
			
		} else {
			
			// Above the avatar the header returns to its first state: no title, full alpha,
			// transparent background, white back icon and no floating tab bar.
			tvTitle.setText(null);
			
			ViewHelper.setAlpha(llHeader, 1);
			llHeader.setBackgroundColor(getResources().getColor(R.color.transparent));
			ivUp.setImageResource(R.drawable.back_white_selector);
			llFloatTabBar.setVisibility(View.GONE);
		}
	}
}
