/*
 * Holds the app's client id and redirect URI and hands authorization to an SSO helper bound to the
 * given Activity. The host Activity must forward its onActivityResult calls here so that the SSO
 * result reaches the listener passed to authorize.
 */
package lib.open.cytatro.com;

import android.app.Activity;
import android.content.Intent;

public class QiuBai{
	

	private String appId;
	private String redirectURI;
	public static final String DEFAULT_REDIRECTURL = "https://open.cytatro.com/sdk/default.html";

	private SSO sso = null;
	private Activity mActivity;

	/**
	 * @param appid  应用的ID
	 * @param redirectURI  应用的回调页
	 */
	public QiuBai(String appid, String redirectURI,Activity activity) {
		this.appId = appid;
		this.redirectURI = redirectURI;
		this.mActivity = activity;
		// SSO's constructor throws when activity is null, so a missing Activity fails here rather
		// than at authorize time.
		sso = new SSO(this,mActivity);

	}
	
	
	
	/**
	 * Starts SSO authorization; null permissions fall back to the base permissions.
	 * 
	 * @param listener
	 * @param permissions
	 */
	public void authorize(QiubaiAuthListener listener, String[] permissions) {
		String[] scope = permissions;
		if (permissions == null){
			scope = getBasePermissions();
		}
		sso.authorize(scope, listener);
	}

	/**
	 * Returns true only for the result of the SSO request; results with other request codes are
	 * left to the caller.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if(sso != null){
			return sso.onActivityResult(requestCode,resultCode,data);
		}
		return false;
	}

	public void authorize(QiubaiAuthListener listener) {
		sso.authorize(getBasePermissions(), listener);
	}

	public boolean isSupportSSO(){
		return sso.isSupportSSO();
	}
	
	/**
	 * A new array is built on each call, so changing it affects no later call.
	 */
	public String[] getBasePermissions() {
		return new String[] { "user_info" };
	}


	public String getClientId() {
		return appId;
	}

	public String getRedirectURI() {
		return redirectURI;
	}

}
