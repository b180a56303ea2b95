/*
 * Shows one channel's header and a staggered grid of its articles inside a parallax scroll view.
 * The Channel arrives as the "channel" intent extra. initData creates a ChannelDetailController
 * with flag 0 and runs it; each reply reaches getDataSuccessed, which appends to mArticles, the
 * list the adapter was built on. Load-more and empty-view clicks re-run that same controller. A
 * scroll listener slides a copy of the channel name into the title bar as the header's own name
 * scrolls up beneath it.
 */
package qsbk.app.ye.ui.channel;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.ChannelDetailController;
import qsbk.app.ye.model.ChannelDetailModel;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.Channel;
import qsbk.app.ye.model.bean.ChannelDetailResponse;
import qsbk.app.ye.model.bean.ChannelDetailValueObject;
import qsbk.app.ye.ui.adapter.StaggeredAdapter;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.ui.widget.EmptyPlaceholderView;
import qsbk.app.ye.ui.widget.parallax.ParallaxScrollView;
import qsbk.app.ye.ui.widget.xlist.XInnerStaggeredGridView;
import qsbk.app.ye.ui.widget.xlist.XStaggeredGridView;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.ToastUtil;
import qsbk.app.ye.util.UiHelper;

public class ChannelDetailActivity extends BaseActivity implements EmptyPlaceholderView.OnEmptyClickListener, SwipeRefreshLayout.OnRefreshListener, XStaggeredGridView.OnLoadMoreListener{
	private static final String TAG = ChannelDetailActivity.class.getSimpleName();
	
	private ImageView mBackIV;//返回
	private ImageView mShareIV;//分享
	private RelativeLayout mTitleBar;//标题栏
	private TextView mChannelNameTV;//频道名称
	private LinearLayout mParticipateLL;//我要参与
	private ParallaxScrollView mScrollView;//滚动控件
	private XInnerStaggeredGridView mListView;//频道列表
	private StaggeredAdapter mStaggeredAdapter;//频道列表
	private ChannelDetailHeader mHeaderView;//频道头信息
	private EmptyPlaceholderView emptyView;
	
	private Channel mChannel;//频道对象
	private ChannelDetailController mChannelDetailController;//频道详情控制层
	private List<Article> mArticles = new ArrayList<Article> ();
	
	/**
	 * Window coordinates measured once, on the first scroll event; mTop == 0 marks them as not yet
	 * measured.
	 */
	private int mTop;
	private int mBottom;
	private int mMiddle;
	private int mTopMargin;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_channel_detail;
	}

	@Override
	protected void initView() {
		mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);
		
		mBackIV = (ImageView) findViewById(R.id.back);
		mBackIV.setOnClickListener(mOnClickListener);
	
		mShareIV = (ImageView) findViewById(R.id.share);
		mShareIV.setOnClickListener(mOnClickListener);
		
		mChannelNameTV = (TextView) findViewById(R.id.name);
		
		mParticipateLL = (LinearLayout) findViewById(R.id.participate);
		mParticipateLL.setOnClickListener(mOnClickListener);
		
		mScrollView = (ParallaxScrollView) findViewById(R.id.scrollview);
		
		mHeaderView = (ChannelDetailHeader) findViewById(R.id.info);
		
		mListView = (XInnerStaggeredGridView) findViewById(R.id.list);
		// The grid is nested in mScrollView, which it is told about as its parent scroll view, so
		// the two can share scroll handling.
		mListView.setEnabled(false);
		mListView.setParentScrollView(mScrollView);
		mListView.setOnLoadMoreListener(this);
		mListView.setSelector(R.color.transparent);
		// The adapter is given mArticles itself; getDataSuccessed later grows this list in place
		// and calls notifyDataSetChanged.
		mStaggeredAdapter = new StaggeredAdapter(this, "channel_detail", mArticles);
		mListView.setAdapter(mStaggeredAdapter);
		
		emptyView = (EmptyPlaceholderView) findViewById(R.id.empty);
	}

	@Override
	protected void initData() {
		// The extra must be present; a null here fails at the log call below.
		mChannel = (Channel) getIntent().getSerializableExtra("channel");
		LogUtils.d(TAG, "name:" + mChannel.name);
		
		// setView reads author.name, so the header is filled only when an author is present. The
		// same null test is passed into ChannelDetailModel.
		if(null != mChannel.author) {
			mHeaderView.setView(mChannel);
		}
		
		mChannelNameTV.setText(mChannel.name);
		mChannelNameTV.setVisibility(View.INVISIBLE);
		
		mChannelDetailController = new ChannelDetailController(mHandler, 0, new ChannelDetailModel(mChannel.id,mChannel.author==null));
		mChannelDetailController.execute();
		
		mScrollView.setOnScrollChangeListener(new ParallaxScrollView.OnScrollChangeListener() {
			@Override
			public void onScrollChange(int x, int y, int oldx, int oldy) {
				LogUtils.d(TAG, "x:" + x + " y:" + y + " oldx:" + oldx + " oldy:" + oldy);
				
				// Positions are only valid after layout, so they are taken lazily. If the name's
				// window top really is 0, it is measured again on every event.
				if(0 == mTop) {
					int[] location = new int[2];
					mChannelNameTV.getLocationInWindow(location);
					mTop = location[1];
					mTitleBar.getLocationInWindow(location);
					mMiddle = location[1] + mTitleBar.getHeight();
					mBottom = mHeaderView.getTitleViewBottom();
					mTopMargin = (mTitleBar.getHeight() - mChannelNameTV.getHeight()) / 2;
				}
				
				LogUtils.d(TAG, "mTop:" + mTop + " mMiddle:" + mMiddle + " mBottom:" + mBottom);
				
				// Example: mBottom 600, mTop 50, name height 40, title bar 110 high with bottom
				// mMiddle 150, so mTopMargin 35. This band is 450 ≤ y ≤ 510. At y 480 the margin
				// is 600−50−40−480+35 = 65. The margin falls from 95 at y 450 to 35 at y 510, so
				// the name slides up into the bar.
				if((y <= mBottom - mTop - mChannelNameTV.getHeight()) && (y >= mBottom -mMiddle)) {
					mChannelNameTV.setVisibility(View.VISIBLE);
					
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mChannelNameTV.getLayoutParams();
					params.topMargin = mBottom - mTop - mChannelNameTV.getHeight() - y + mTopMargin;
					mChannelNameTV.setLayoutParams(params);
					LogUtils.d(TAG, "topMargin:" + params.topMargin);
				}
				else if(y < (mBottom - mMiddle)) {
					mChannelNameTV.setVisibility(View.INVISIBLE);
				}
				else {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mChannelNameTV.getLayoutParams();
					if(params.topMargin != mTopMargin) {
						params.topMargin = mTopMargin;
						mChannelNameTV.setLayoutParams(params);
					}
					
					mChannelNameTV.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus change, by which time views are measured, so the heights read here
		// are real.
		super.onWindowFocusChanged(hasFocus);

		//设置ParallaxScrollView到达顶部距离
		mScrollView.setHitTopHeight(mHeaderView.getHeight());
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mListView.getLayoutParams();
		// The grid is sized to the scroll view's visible height. The same params object is then
		// handed to emptyView, so both views share one LayoutParams instance.
		params.height = mScrollView.getHeight();
		mListView.setLayoutParams(params);
		
		emptyView.setLayoutParams(params);
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.share:
				UiHelper.toShareChannel(ChannelDetailActivity.this, mChannel);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		//加载更多
		mChannelDetailController.execute();
	}
	
	@Override
	protected void getDataSuccessed(int flag, Object object) {
		switch (flag) {
		// Flag 0 is the one the controller was created with in initData.
		case 0: {//获取频道详情
			ChannelDetailResponse response = ((ChannelDetailValueObject) object).channelDetailResponse;
			// Only a page that carries tag_info replaces mChannel and refreshes the views.
			if(null != response.tag_info) {
				mChannel = response.tag_info;
				mChannelNameTV.setText(mChannel.name);
				mHeaderView.setView(mChannel);
			}
			
			// An empty or missing page switches load-more off. Otherwise the server's has_more
			// flag decides whether more pages are requested.
			if(null != response.pic_list && response.pic_list.size() > 0) {
				mArticles.addAll(response.pic_list);
				mListView.setEnableLoadMore(response.has_more);
			}
			else {
				mListView.setEnableLoadMore(false);
			}
			emptyView.setEmptyContent(!mArticles.isEmpty(), null);
			mStaggeredAdapter.notifyDataSetChanged();
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	protected void getDataFailed(int flag, String errMsg) {
		if(!TextUtils.isEmpty(errMsg)) {
			ToastUtil.Short(errMsg);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Assumes initData ran; otherwise mChannelDetailController is null here.
		mChannelDetailController.release();
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == RESULT_OK) {
	    	switch (requestCode) {
			// 2000 is the request code ChannelDetailHeader uses when it opens
			// ChannelAdministrateActivity. Only the header is refreshed; the title-bar name keeps
			// its old text.
			case 2000://管理频道返回信息
				mChannel = (Channel) data.getSerializableExtra("channel");
				mHeaderView.setView(mChannel);
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
    	}
	}

	@Override
	public void onEmptyClick(View v) {
		// Retries by re-running the same controller as load-more does.
		mChannelDetailController.execute();
	}
}
