/*
 * Application subclass that sets up image loading, reads the stored user and starts two analytics
 * SDKs tagged with the configured channel, while exposing a static handle to itself and an
 * in-memory city list cache. It also tracks video playback statistics per video id in
 * mPlayStatMap: setFirstPlay reports a first-play event once per id, setFirstPlayCompletion
 * reports completion and its time once, only for ids already registered, and clearFirstPlay resets
 * an id so both events can fire again.
 */
package qsbk.app.ye;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.baidu.mobstat.StatService;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.cytatro.statsdk.StatSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import qsbk.app.ye.model.bean.City;
import qsbk.app.ye.util.DeviceUtils;
import qsbk.app.ye.util.PreferenceUtils;

public class YeApplication extends Application {
    /**
     * Set in onCreate; until then getApp returns null and getAppContext throws a
     * NullPointerException.
     */
    private static YeApplication mApplication;
    private ArrayList<City> mCityList;
    /**
     * Per-id state: an absent key means no play is recorded, a null value means first play was
     * reported, and true means completion was also reported.
     */
    private Map<Long, Boolean> mPlayStatMap;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        mPlayStatMap = new HashMap<Long, Boolean>();

        Fresco.initialize(this);

        PreferenceUtils.instance().getUser();
        
        String channel = ConfigManager.getInstance().getChannel();
        // 百度统计
        StatService.setAppChannel(this, channel, true);
        // 用户行为标记
        StatSDK.init("hs001", this);
        StatSDK.setDebug(true);
        try {
            StatSDK.setAppInfo(DeviceUtils.getAppVersion() , channel ,DeviceUtils.getDeviceId() );
        } catch (PackageManager.NameNotFoundException e) {
            // If the version lookup fails, app info is simply not set and startup continues.
            e.printStackTrace();
        }
    }

    public static YeApplication getApp() {
        return mApplication;
    }

    public static Context getAppContext() {
        return mApplication.getApplicationContext();
    }

    public void cacheCityList(ArrayList<City> cities) {
        mCityList = cities;
    }

    public ArrayList<City> getCachedCityList() {
        return mCityList;
    }
    
    /**
     * 对比查看是否存在，统计第一次播放数据。
     * 
     * @param id
     */
    public void setFirstPlay(long id){
    	
    	// Registering the id with a null value makes a later setFirstPlayCompletion for the same
    	// id eligible to report once.
    	if(!mPlayStatMap.containsKey(id)){
            //如果第一次初始化Video，记录一次第一次播放统计
    		mPlayStatMap.put(id, null);
    		StatSDK.onEvent(mApplication, "video_play_first", Long.toString(id));
            return;
    	}
    }
    
    /**
     * 清除之前缓存的视频播放id，主要用于删除，保存在HashMap中的对象。
     */
    public void clearFirstPlay(long id){
    	mPlayStatMap.remove(id);
    }
    
    /**
     * 设置第一次Video播放完成耗时统计数据
     * @param id
     */
    public void setFirstPlayCompletion(long id, int time){
    	// filter by HashMap
    	if(mPlayStatMap.containsKey(id) && (mPlayStatMap.get(id) == null || !mPlayStatMap.get(id).booleanValue())){
    		//之前不包含Key那么不去记录
    		
        	mPlayStatMap.put(id, true);
        	
        	// commit to server
        	StatSDK.onEvent(mApplication, "video_play_completion", Long.toString(id));
        	// The elapsed time given by the caller is sent as the event's value alongside the id.
        	StatSDK.onEvent(mApplication, "video_play_complete_time", Long.toString(id), time);
        	StatSDK.forceReport(mApplication);
    	}
    	
    }
}
