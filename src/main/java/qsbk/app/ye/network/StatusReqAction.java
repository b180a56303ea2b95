/*
 * POST request whose parameters are given whole by the caller, as a single key/value pair or as a
 * map. With none set, only the default parameters and signature are sent.
 */
package qsbk.app.ye.network;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class StatusReqAction extends BaseReqAction {
	
	private Map<String, String> mParams = null;

	public StatusReqAction(String url) {
		super(url);
		// Always POST, so HttpTask sends mParams as form fields and does not write the default
		// parameters into it.
		setAsPostMethod();
	}

	@Override
	public Map<String, String> buildRequestParams() {
		return mParams;
	}
	
	
	/**
	 * 设置参数，仅支持一对键值
	 * @param params
	 */
	public void setParams(Pair<String, String> params) {
		// A null pair is ignored and keeps any earlier parameters. A non-null pair replaces them
		// with a new one-entry map.
		if (params != null) {
			mParams = new HashMap<String, String>();
			mParams.put(params.first, params.second);
		}
	}
	
	
	/**
	 * 设置参数，支持多对键值
	 * @param params
	 */
	public void setParams(Map<String, String> params) {
		// Keeps the caller's map reference as given, so later changes the caller makes to that map
		// show up in the request; null clears the parameters.
		mParams = params;
	}
	
}
