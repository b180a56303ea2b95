/*
 * Shows a paged feed of nearby articles, and it loads only when location services are on and a
 * saved position exists. loadData and onResume both check these two conditions. Without a
 * position, they ask MainActivity to start locating and then poll through the handler message
 * CHECK_GET_LOCATION until NearbyEngine reports a saved position, after which the base load runs.
 * The request carries the latitude and longitude; page counts up on load-more and resets to 1 on
 * refresh. When location is off, the empty view offers a jump to system settings.
 */
package qsbk.app.ye.ui.nearby;

import android.content.Intent;
import android.os.Message;
import android.util.Pair;
import android.view.View;

import qsbk.app.ye.R;
import qsbk.app.ye.network.ArticlesReqAction;
import qsbk.app.ye.network.NearbyArticleReqAction;
import qsbk.app.ye.ui.MainActivity;
import qsbk.app.ye.ui.base.BaseArticleFragment;
import qsbk.app.ye.ui.nearby.api.NearbyEngine;
import qsbk.app.ye.ui.widget.EmptyPlaceholderView;
import qsbk.app.ye.util.PreferenceUtils;

public class NearbyFragment extends BaseArticleFragment {
	/**
	 * Handler message code for the position-polling loop that handleOtherThings runs.
	 */
	private static final int CHECK_GET_LOCATION = 100;
	/**
	 * Location-service state seen at the previous updateLocationData call, used to detect the
	 * change from off to on.
	 */
	private boolean mLocationServiceEnabled;
	@Override
	protected ArticlesReqAction obtainReqAction() {
		NearbyArticleReqAction req = new NearbyArticleReqAction("http://api.example/api/v1/feed/nearby");
		// With no saved position yet, the request starts without coordinates; buildRefreshParams
		// and updateLocationData fill them in later.
		Pair<Double,Double> location = NearbyEngine.getLastSavedPosition(false);
		if(location!=null){
			req.lat = location.first;
			req.lng = location.second;
		}
		return req;
	}

    @Override
    protected void loadData() {
        if(NearbyEngine.instance().isLocationServiceEnabled(getActivity())){
        	Pair<Double,Double> location = NearbyEngine.getLastSavedPosition(false);
        	if(location!=null){
        		super.loadData();
        	}else{
        		((MainActivity)getActivity()).startLocation(50);
        		// Clearing pending checks first keeps a single polling chain alive; the first
        		// check runs after 100 ms.
        		mHandler.removeMessages(CHECK_GET_LOCATION);
        		mHandler.sendEmptyMessageDelayed(CHECK_GET_LOCATION,100);
        	}
        }else{
        	setWithoutEnableLocation();
        }
    }

    protected void setWithoutEnableLocation() {
        emptyView.setEmptyContent(R.drawable.ic_empty_nearby, R.string.nearby_without_location, R.drawable.ic_empty_arrow, R.string.empty_click_to_setting, new EmptyPlaceholderView.OnEmptyClickListener() {
            @Override
            public void onEmptyClick(View v) {
	            try {
		            Intent intent = new Intent();
		            intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            // If the location-source settings screen cannot be opened, the catch falls
		            // back to the general settings screen with the same request code.
		            startActivityForResult(intent, MainActivity.REQUEST_CODE_ENABLE_LOCATION);
	            } catch (Exception e) {
		            //打开系统设置界面
		            Intent intent = new Intent();
		            intent.setAction(android.provider.Settings.ACTION_SETTINGS);
		            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            startActivityForResult(intent, MainActivity.REQUEST_CODE_ENABLE_LOCATION);
	            }
            }
        });
    }

	@Override
	protected boolean isFirstPage() {
		return page == 1;
	}

	@Override
	protected void buildRefreshParams() {
		Pair<Double,Double> location = NearbyEngine.getLastSavedPosition(false);
		if(location!=null){
			((NearbyArticleReqAction)req).lat = location.first;
			((NearbyArticleReqAction)req).lng = location.second;
		}
		// A refresh always restarts at page 1 with the latest saved coordinates.
		page = 1;
		((NearbyArticleReqAction)req).setPage(page);
	}

	@Override
	protected void buildLoadMoreParams() {
		// Load-more advances from the current page, so after a refresh the pages go 1, 2, 3.
		page++;
		((NearbyArticleReqAction)req).setPage(page);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateLocationData();
	}

	private void updateLocationData() {
		// Branches on four cases (position saved or not, service on or off), and touches the list
		// state only when no items are shown.
		boolean enable = NearbyEngine.instance().isLocationServiceEnabled(getActivity());
		Pair<Double,Double> location = NearbyEngine.getLastSavedPosition(false);
		if(location!=null) {
			if(enable){
				if(mItems.isEmpty()){
					((NearbyArticleReqAction)req).lat = location.first;
					((NearbyArticleReqAction)req).lng = location.second;
					// Loads only on the off-to-on change, for example when returning from settings
					// with location just enabled; if the service was already on, a resume does not
					// reload.
					if(!mLocationServiceEnabled){
						super.loadData();
					}
				}

			}else{
				if(mItems.isEmpty()){
					setWithoutEnableLocation();
				}
			}
		}else{
			if(!enable){
				if(mItems.isEmpty()){
					setWithoutEnableLocation();
				}
			}else{
				if(mItems.isEmpty()){
					// The placeholder is reset unless it is already showing and the service was
					// already on.
					if(!emptyView.isVisible()||!mLocationServiceEnabled){
						setEmptyContent();
					}
				}
				((MainActivity)getActivity()).startLocation(0);
				mHandler.removeMessages(CHECK_GET_LOCATION);
				mHandler.sendEmptyMessageDelayed(CHECK_GET_LOCATION,500);
			}
		}
		// Recorded last, so the next call compares against this call's state.
		mLocationServiceEnabled = enable;
	}

	public void updateLocationDataAndForceRefresh() {
		// Drops pending polls before re-checking, so the loadData call below starts at most one
		// new chain.
		mHandler.removeMessages(CHECK_GET_LOCATION);
		updateLocationData();
		loadData();
	}

	@Override
	protected long getLocalCacheTime() {
		// Returns 0 when the nearby feed has never been refreshed.
		return PreferenceUtils.instance().getLong("lastRefreshNearbyTime",0);
	}

	@Override
	protected void updateLocalCacheTime() {
		PreferenceUtils.instance().putLong("lastRefreshNearbyTime",System.currentTimeMillis());
	}

    @Override
    protected void setEmptyContent() {
        emptyView.setEmptyContent(R.drawable.ic_empty_nearby, R.string.nearby_empty,null);
    }

	/**
	 * Current feed page, starting at 1 and moved by the refresh and load-more builders.
	 */
	int page = 1;
	@Override
	protected void handleOtherThings(Message msg) {
		super.handleOtherThings(msg);
		switch (msg.what) {
			case CHECK_GET_LOCATION:
				Pair<Double,Double> location = NearbyEngine.getLastSavedPosition(false);
				if(location!=null){
					super.loadData();
				}else{
					// Re-posts itself every 200 ms until a position is saved, then runs the base
					// load once.
					mHandler.sendEmptyMessageDelayed(CHECK_GET_LOCATION,200);
				}
				break;
			default:
			break;
		}
	}
}
