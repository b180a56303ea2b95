/*
 * Holds one request's settings and turns its replies into listener callbacks. HttpTask reads the
 * URL, method, parameters and headers from it. HttpTask then calls one of the two dealResponse
 * overloads: the string form for a body the server returned, and the typed form for a transport
 * failure. Subclasses override buildRequestParams and buildRequestHeader, and the caller must
 * register a listener before the reply arrives, or the reply is dropped.
 */
package qsbk.app.ye.network;

import android.text.TextUtils;

import com.cytatro.statsdk.StatSDK;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.ye.YeApplication;
import qsbk.app.ye.util.PreferenceUtils;

public class BaseReqAction {

	private String mUrl;
	/**
	 * Starts as GET; a subclass or caller switches it with setAsPostMethod. HttpTask.request sends
	 * anything other than GET as POST.
	 */
	private String mMethod = HttpTask.GET;
	/**
	 * This class only stores and returns the cache flag. It is volatile and its accessors are
	 * synchronized, so any thread sees the latest value.
	 */
	private volatile boolean loadCache = false;

	/**
	 * 请求监听
	 */
	private IReqActionListener mReqActionListener;

	public BaseReqAction(String url) {
		mUrl = url;
	}
	
	/**
	 * <p>获取Url</p>
	 * @return url
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * 设置请求方式为post
	 */
	public void setAsPostMethod() {
		mMethod = HttpTask.POST;
	}

	/**
	 * 设置请求方式为get
	 */
	public void setAsGetMethod() {
		mMethod = HttpTask.GET;
	}

	/**
	 * <p>获取请求方式，get或者post</p>
	 * @return 请求方式
	 */
	public String getMethod() {
		return mMethod;
	}


	/**
	 * <p>设置是否加载缓存数据</p>
	 *
	 * @param flag true为从缓存读取数据
	 */
	public synchronized void setLoadCache(boolean flag) {
		loadCache = flag;
	}

	/**
	 * <p>是否加载缓存数据</p>
	 *
	 * @return true为需要加载缓存数据
	 */
	public synchronized boolean isLoadCache() {
		return loadCache;
	}

	/**
	 * <p>设置请求的参数</p>
	 *
	 * @return HashMap 类型的参数
	 */
	public Map<String, String> buildRequestParams() {
		// A null return is allowed: HttpTask.buildUrlParams replaces it with an empty map, so only
		// the default parameters and signature are sent.
		return null;
	}

	/**
	 * <p>设置请求的header</p>
	 *
	 * @return HashMap 类型的header
	 */
	public Map<String, String> buildRequestHeader() {
		// A null return is allowed: HttpTask.buildHeaders turns it into an empty header map.
		return null;
	}

	/**
	 * <p>进入Json请求后数据处理</p>
	 *
	 * @param response
	 */
	public void dealResponse(String response) {
		// With no listener the body is not parsed at all, so neither the -401 account clearing nor
		// the token renewal happens.
		if (mReqActionListener != null) {
			JSONObject rspJSONObject = null;
			try {
				rspJSONObject = new JSONObject(response);
				// A missing "err" field reads as 0, so a JSON body with no error code counts as
				// success.
				int err = rspJSONObject.optInt("err");
				if (err == 0) {
					mReqActionListener.onSuccessInNet(response);
				} else {
					// On -401 the saved account is cleared before the failure callback runs, so
					// the listener already sees the logged-out state.
					if (err == -401) {
						//清空登录状态信息
						PreferenceUtils.instance().clearAccount();
					}
					mReqActionListener.onFailInNet(err, rspJSONObject.optString("err_msg"));
				}

				// The renewal is checked after the callback on both success and failure, so a
				// renewed token is stored even when err is non-zero.
				String renewToken = rspJSONObject.optString("renew_token", "");
				if (!TextUtils.isEmpty(renewToken)) {
					//更新token
					PreferenceUtils.instance().setToken(renewToken);
				}
			} catch (JSONException e) {
				// A body that is not a JSON object is logged as an "error_logic" event keyed by
				// this request's URL, then reported to the listener with status -2.
				e.printStackTrace();
				StatSDK.onEvent(YeApplication.getAppContext(), "error_logic", mUrl, e != null ? e.toString() : "", "", "");
				mReqActionListener.onFailInNet(-2, "请求异常...");
			}
		}
	}

	/**
	 * <p>网络请求失败后处理</p>
	 *
	 * @param type
	 * @param error
	 */
	public void dealResponse(int type, String error, String url, Map<String, String> params) {
		// The listener is told first and the "error_network" stats event is sent after; with no
		// listener, neither happens.
		if (mReqActionListener != null) {
			mReqActionListener.onFailInNet(type, error);
			StatSDK.onEvent(YeApplication.getAppContext(), "error_network", url,
					"" + type, error, params != null ? params.toString() : "");
		}
	}

	/**
	 * <p>返回请求结果监听</p>
	 *
	 * @param reqListener
	 */
	public void addReqListener(IReqActionListener reqListener) {
		// Only one listener is kept; a new call replaces the previous one.
		mReqActionListener = reqListener;
	}

	/**
	 * <p>移除监听</p>
	 */
	public void removeListener() {
		mReqActionListener = null;
	}

}
