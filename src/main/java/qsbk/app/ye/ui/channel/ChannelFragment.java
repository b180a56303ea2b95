/*
 * Shows a pull-to-refresh list of channels whose header holds a search entry and a rotating banner
 * slider, sending one shared request object through a controller whose results come back in
 * getDataSuccessed or getDataFailed. On first load it replays a cached first page when a refresh
 * time is stored and the local cache exists, otherwise it starts a network refresh; an empty or
 * failed cached load falls through to a network refresh. Pull-to-refresh resets the request to
 * page 1 with banners, load-more advances the page without them, and neither starts while a task
 * runs. Page and cache flags on the request are read back when results arrive to decide whether
 * items are replaced or appended.
 */
package qsbk.app.ye.ui.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.ChannelController;
import qsbk.app.ye.localization.ArticleLocalAction;
import qsbk.app.ye.model.ChannelModel;
import qsbk.app.ye.model.bean.Banner;
import qsbk.app.ye.model.bean.Channel;
import qsbk.app.ye.model.bean.ChannelValueObject;
import qsbk.app.ye.network.ChannelReqAction;
import qsbk.app.ye.ui.MainActivity;
import qsbk.app.ye.ui.SearchActivity;
import qsbk.app.ye.ui.adapter.ChannelAdapter;
import qsbk.app.ye.ui.base.BaseFragment;
import qsbk.app.ye.ui.widget.EmptyPlaceholderView;
import qsbk.app.ye.ui.widget.xlist.XListView;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.UiHelper;

public class ChannelFragment extends BaseFragment implements XListView.IXListViewListener,
		BaseSliderView.OnSliderClickListener, View.OnClickListener, MainActivity.OnTabClickListener,
		EmptyPlaceholderView.OnEmptyClickListener {
	private static final String TAG = ChannelFragment.class.getSimpleName();

	private ChannelController controller;
	private ChannelAdapter mAdapter;
	private ChannelModel model;
	private XListView mListView;
	private EmptyPlaceholderView emptyView;
	private TextView tvSearch;
	private SliderLayout mImageSilder;

	/**
	 * Shared with the adapter and changed only in place (clear, addAll) followed by
	 * notifyDataSetChanged, so assigning a new list here would leave the adapter showing the old
	 * one.
	 */
	protected List<Channel> mItems = new ArrayList<Channel>();
	
	/**
	 * initData loads only while this is true and clears it first; getDataFailed sets it back so a
	 * later initData retries.
	 */
	protected volatile boolean mRefreshDataRequired = true;
	protected ChannelReqAction req;
	protected ArticleLocalAction localReq;

	private View mFooterView;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_channel;
	}

	@Override
	protected void initView() {
		mListView = (XListView) findViewById(R.id.list);
		mListView.setPullRefreshEnable(true);
		// Load-more stays off until a result reports more pages.
		mListView.setPullLoadEnable(false);
		mListView.setAutoLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setSelector(R.color.transparent);
		// Shows the stored last refresh time, or the never-refreshed text, before any data
		// arrives.
		mListView.setRefreshTime(getLocalTime());

		View headerView = View.inflate(getActivity(), R.layout.item_channel_header, null);
		tvSearch = (TextView) headerView.findViewById(R.id.tv_search);
		// Search entry and slider stay hidden until a result brings channels or banners.
		tvSearch.setVisibility(View.GONE);
		tvSearch.setOnClickListener(this);

		mImageSilder = (SliderLayout) headerView.findViewById(R.id.slider);
		mImageSilder.setVisibility(View.GONE);
		mImageSilder.setPresetTransformer(SliderLayout.Transformer.Default);
		mImageSilder.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
		mImageSilder.setCustomAnimation(new DescriptionAnimation());
		mImageSilder.setDuration(4000);
		// Cycling stays off while slides are empty; getDataSuccessed restarts it 2000 ms after
		// adding banners.
		mImageSilder.stopAutoCycle();
		mListView.addHeaderView(headerView);

		View footerView = View.inflate(getActivity(), R.layout.item_footer, null);
		mFooterView = footerView.findViewById(R.id.footer);
		// The footer becomes visible only once a result says no more pages remain.
		mFooterView.setVisibility(View.INVISIBLE);
		mListView.addFooterView(footerView);

		mAdapter = new ChannelAdapter(getActivity(), mItems);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count header rows, so with one header position 1 maps to mItems index
				// 0.
				int index = position - mListView.getHeaderViewsCount();
				// header and footer rows have no channel behind them
				if (index < 0 || index >= mItems.size()) {
					return;
				}
				Channel channel = mItems.get(index);
				UiHelper.toChannelDetail(getActivity(), channel);
			}
		});
		emptyView = (EmptyPlaceholderView) findViewById(R.id.empty);
		emptyView.showBottomPlaceholder();
	}

	/**
	 * A stored time of 0 or less means no network refresh has finished yet.
	 */
	protected String getLocalTime() {
		String time;
		long lastRefreshTagTime = getLocalCacheTime();
		if (lastRefreshTagTime > 0) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
			time = dateFormat.format(new Date(lastRefreshTagTime));
		} else {
			time = getString(R.string.refresh_never);
		}
		return time;
	}

	protected long getLocalCacheTime() {
		// Key shared with updateLocalTime; the default 0 marks that no refresh has been saved.
		return PreferenceUtils.instance().getLong("lastRefreshTagTime", 0);
	}

	protected void updateLocalTime() {
		// Called only after a first page arrives from the network, so replaying the cache never
		// moves this time forward.
		PreferenceUtils.instance().putLong("lastRefreshTagTime", System.currentTimeMillis());
	}

	private String getTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
		return dateFormat.format(new Date());
	}

	@Override
	protected void initData() {
		req = new ChannelReqAction();
		// The first request asks for banners along with the first page.
		req.setLoadBanncer();
		localReq = new ArticleLocalAction(ArticleLocalAction.ACTION_READ, getTag());
		model = new ChannelModel(req, localReq);
		controller = new ChannelController(mHandler, 1, model);
		if (mRefreshDataRequired) {
			mRefreshDataRequired = false;
			// show the cached page first if there is one, otherwise pull from the network
			if (getLocalCacheTime() > 0 && localReq.isCached()) {
				req.setLoadCache(true);
				controller.execute();
			} else {
				forceRefresh();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogUtils.d(TAG, "onAttach");
	}

	protected void forceRefresh() {
		// Skipped while a request is running; otherwise the list's own auto refresh is started 50
		// ms later through the handler.
		if (!controller.isTaskRunning()) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mListView.autoRefresh();
				}
			}, 50);
		}
	}

	protected void scrollToTop() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setSelection(0);
			}
		}, 50);
	}

	/**
	 * The header row is position 0, so this is true only when the header is the first visible row.
	 */
	protected boolean isTop() {
		return mListView.getFirstVisiblePosition() == 0;
	}

	@Override
	protected void getDataSuccessed(int flag, Object object) {
		// The page and cache flags read from req describe the request that produced this result,
		// because onRefresh and onLoadMore change them only when no task is running.
		super.getDataSuccessed(flag, object);
		if (req.isFirstPage()) {
			mItems.clear();
			// A cached replay leaves both the stored and the displayed refresh time unchanged.
			if (!req.isLoadCache()) {
				updateLocalTime();
				mListView.setRefreshTime(getTime());
			}
			mListView.stopRefresh();
		} else {
			mListView.stopLoadMore(true);
		}

		ChannelValueObject tvo = (ChannelValueObject) object;
		if (tvo != null) {
			if (!tvo.hasBanner() && !tvo.hasChannels()) {
				// an empty cached page is fetched again from the network
				if (req.isLoadCache()) {
					forceRefresh();
				} else {
					// On a first page mItems was just cleared, so false is passed; on a later
					// empty page the already shown items give true.
					emptyView.setEmptyContent(mItems.isEmpty() ? false : true, null);
				}
			} else {
				tvSearch.setVisibility(View.VISIBLE);
			}

			if (tvo.hasBanner()) {
				// Indicator hidden, cycling stopped and old slides removed so each refresh
				// rebuilds the slider without repeating banners.
				mImageSilder.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
				mImageSilder.stopAutoCycle();
				mImageSilder.removeAllSliders();
				mImageSilder.setVisibility(View.VISIBLE);
				List<Banner> list = tvo.getBanner();
				for (int i = 0; i < tvo.getBanner().size(); i++) {
					Banner banner = list.get(i);
					TextSliderView textSliderView = new TextSliderView(getActivity());
					textSliderView.description("").image(banner.pic_url).setScaleType(BaseSliderView.ScaleType.Fit)
							.setOnSliderClickListener(this);
					// The bundle carries type, address and tag id, which onSliderClick reads back.
					textSliderView.bundle(new Bundle());
					Bundle extras = textSliderView.getBundle();
					extras.putString("extraType", banner.type);
					extras.putString("extraUrl", banner.addr);
					extras.putString("extraId", banner.tag_id);
					mImageSilder.addSlider(textSliderView);
				}

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mImageSilder.startAutoCycle();
						mImageSilder.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible);
					}
				}, 2000);
			}
			if (tvo.hasChannels()) {
				mItems.addAll(tvo.getChannels());
				mAdapter.notifyDataSetChanged();
				// When hasMore is false load-more is switched off and the footer appears; while
				// more pages remain the footer is gone.
				mListView.setPullLoadEnable(tvo.hasMore());
				// the footer is shown only once everything is loaded
				mFooterView.setVisibility(tvo.hasMore() ? View.GONE : View.VISIBLE);
			} else {
				mFooterView.setVisibility(View.VISIBLE);
				mListView.setPullLoadEnable(false);
			}
		}
	}

	@Override
	protected void getDataFailed(int flag, int errCode, String errMsg) {
		super.getDataFailed(flag, errMsg);
		// Lets a later initData try again.
		mRefreshDataRequired = true;

		// A failed cache read falls back to the network; a network failure shows the error view,
		// told whether items are already on screen.
		if (req.isLoadCache()) {
			forceRefresh();
		} else {
			emptyView.setNetworkErrorContent(getActivity(), mItems.size() > 0, errCode, errMsg, R.id.realtabcontent,
					null);
		}

		if (req.isFirstPage()) {
			mListView.stopRefresh();
		} else {
			mListView.stopLoadMore(true);
		}
	}

	@Override
	public void onRefresh() {
		// A manual refresh always goes to the network, even right after a cached replay.
		req.setLoadCache(false);
		if (!controller.isTaskRunning()) {
			req.setPage(1);
			req.setLoadBanncer();
			controller.execute();
		}
	}

	@Override
	public void onLoadMore() {
		req.setLoadCache(false);
		if (!controller.isTaskRunning()) {
			// Later pages are requested without banners, so the slider is rebuilt only by
			// first-page results.
			req.setPageAutoIncrement();
			req.setNoBanncer();
			controller.execute();
		}
	}

	@Override
	public void onSliderClick(BaseSliderView slider) {
		Bundle extras = slider.getBundle();
		String extraType = extras.getString("extraType", "");
		String extraUrl = extras.getString("extraUrl", "");
		String extraId = extras.getString("extraId", "");
		// Only "web" with an address or "tag" with an id opens anything; other or empty values do
		// nothing, and a tag id must be a decimal number for parseLong.
		if (!TextUtils.isEmpty(extraType)) {
			if ("web".equals(extraType) && !TextUtils.isEmpty(extraUrl)) {
				UiHelper.toOpenWebPage(getActivity(), extraUrl);
			} else if ("tag".equals(extraType) && !TextUtils.isEmpty(extraId)) {
				UiHelper.toChannelDetail(getActivity(), Long.parseLong(extraId));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_search:
			toSearch();
			break;
		default:
			break;
		}
	}

	private void toSearch() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), SearchActivity.class);
		startActivity(intent);
	}

	@Override
	public void onTabClick() {
		// A tab click first scrolls back to the top; a click while already at the top refreshes.
		if(!isTop()){
			scrollToTop();
		}else{
			forceRefresh();
		}
	}

	@Override
	public void onEmptyClick(View v) {
		forceRefresh();
	}
}
