/*
 * Wraps the AMap location SDK as a lazily created singleton that serves one-shot position
 * requests. getLocation creates the LocationManagerProxy on first use, queues the callback, and
 * starts updates with this object as listener, together with a 20-second timer. Whichever comes
 * first, an AMap fix or the timeout posted back through mHandler, calls notifyCallbacks. That call
 * empties the queue, reports to each queued callback and removes the listener. stop destroys the
 * proxy, so the next request builds a new one.
 */
package qsbk.app.ye.ui.nearby.api;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import qsbk.app.ye.YeApplication;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.TimeDelta;

public class GDLocationManager implements AMapLocationListener, ILocationManager {
	private Handler mHandler = new Handler();
	LocationManagerProxy aMapLocManager = null;
	private List<ILocationCallback> callbackArrays = new ArrayList<ILocationCallback>();

	TimerTask requestLocationTimeoutTask = null;
	Timer requestTimeoutTimer = new Timer();
	private static GDLocationManager _instance = null;

	public static synchronized GDLocationManager instance(){
		if(_instance == null){
			_instance = new GDLocationManager();
		}
		return _instance;
	}

	private GDLocationManager(){

	}

	private void init() {
		TimeDelta td = new TimeDelta();
		aMapLocManager = LocationManagerProxy.getInstance(YeApplication.getAppContext());
		LogUtils.d("init manager use time:" + td.getDelta());
	}

	/**
	 * Walks the list backwards while removing, so each queued callback is called once and then
	 * dropped; a null location means a timeout and yields code -1 with zero coordinates.
	 */
	private synchronized void notifyCallbacks(AMapLocation location) {
		for (int i = callbackArrays.size() - 1; i >= 0; i--) {
			ILocationCallback callback = callbackArrays.remove(i);
			if (location != null) {
				callback.onLocation(0, location.getLatitude(), location.getLongitude(), location.getDistrict(), location.getCity());
				LogUtils.d("gd location:" + location.getLatitude() + " " + location.getLongitude() + " location.getCity()" + location.getCity());
			} else {
				callback.onLocation(-1, 0, 0, null, null);
				LogUtils.d("gd location failed.:" + location);
			}
		}
		// Unregistering ends the request after the first result, so later fixes need a new
		// getLocation call.
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
		}
	}

	@Override
	public void reinit() {

	}

	@Override
	public void stop() {
		try {
			if(aMapLocManager != null ){
				aMapLocManager.destory();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Nulling in finally, even if destroy throws, makes the next getLocation call init
			// again.
			aMapLocManager = null;
		}
	}

	@Override
	public synchronized int getLocation(ILocationCallback callback) {
		if (aMapLocManager == null) {
			init();
		}

		// Cancels an earlier request's timeout; requestLocation schedules a fresh one, so the 20
		// seconds count from the newest call.
		if(requestLocationTimeoutTask!=null){
			requestLocationTimeoutTask.cancel();
		}
		// A callback already queued is not added twice, so it hears one result.
		if(callback != null && !callbackArrays.contains(callback)){
			callbackArrays.add(callback);
		}

		return requestLocation();
	}

	private synchronized int requestLocation() {
		// 超时后以失败通知所有回调
		requestLocationTimeoutTask = new TimerTask() {
			@Override
			public void run() {
				// Posted to mHandler so notifyCallbacks runs on the handler's thread instead of
				// the Timer thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						notifyCallbacks(null);
					}
				});
			}
		};
		LogUtils.d("use gd location");
		TimeDelta d = new TimeDelta();
		aMapLocManager.requestLocationData("lbs", 5000, 10, this);
        requestTimeoutTimer.schedule(requestLocationTimeoutTask, 20000);
		LogUtils.d("time use:" + d.getDelta());
		// Always returns 0; failures reach the callbacks only.
		return 0;
	}


	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		notifyCallbacks(aMapLocation);
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}

	@Override
	public void onProviderEnabled(String s) {

	}

	@Override
	public void onProviderDisabled(String s) {

	}

	@Override
	public boolean remove(ILocationCallback callback) {
		synchronized (callbackArrays){
			return callbackArrays.remove(callback);
		}
	}
}
