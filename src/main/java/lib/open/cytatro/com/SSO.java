/*
 * Performs single sign-on authorization by launching an activity in an external client app and
 * passing its result to a QiubaiAuthListener. authorize puts the client id, the redirect URI and
 * the comma-joined permissions into an explicit intent. It then checks that the resolved app is
 * signed with the expected certificate and starts it for a result under mRequestCode. The host
 * later passes onActivityResult through, which parses the returned JSON and calls the listener
 * saved by the last authorize call. Launch failures reach that listener through onAuthException
 * with one of the ERROR_CODE values.
 */
package lib.open.cytatro.com;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

public class SSO {
	private static final String LOG_TAG = "SSO";
	/**
	 * Request code that onActivityResult matches to recognize this helper's result.
	 */
	private int mRequestCode = 10001;

	private QiuBai qiubai;
	private Activity mActivity;

	public static final int ERROR_CODE_SUCCESS = 0x0;
	public static final int ERROR_CODE_NOT_INSTALLED = 0xC9;
	public static final int ERROR_CODE_SIGNATURE_ERROR = 0xCA;
	public static final int ERROR_CODE_ACTIVITY_NOT_FOUND = 0xCB;
	public static final int ERROR_CODE_PARSE_JSON_ERROR = 0xCD;

	// Expected signing certificate of the Qiubai client, as hex chars
	private static final String QB_APP_SIGNATURE = "308201db30820144a00302010202044e68b282300d06092a864886f70d01010505003032310b3009060355040613027a683110300e060355040713076265696a696e673111300f0603550403130877616e676a69616e301e170d3131303930383132313831305a170d3336303930313132313831305a3032310b3009060355040613027a683110300e060355040713076265696a696e673111300f0603550403130877616e676a69616e30819f300d06092a864886f70d010101050003818d00308189028181008caf644db1c5e64ad90f38c82a46884a0c2b55ec1a4104e26e6564085e21cd948e62447d09acadddedc864a49969191ff8e290bfd06a5824cd4b9fac2aada8914e7cfe2c1067e40e09e454d3ec3da3f319612219dfb1eff11873e17116eeb66724ea753bc1c1a66ed295a5e8d354146352cef6f25ec20d346f347524f6a2b3190203010001300d06092a864886f70d01010505000381810014e10ee279d08ea1b3a13dded79d9c53b1d9fbe7ed9987d2a26f1a7f52e27a6664ee626870fc1df1c99b5f2958a1077e93dc538072019a4c7ad775a4585a56b454d002103dcd3b1c5f3cbfde9817a7ea7905c08b9516399f8ae0fb3478583abf184e430b42e7919426b5dfd19a4f16c1a857cc12c03b8dd3f68cbbdb667d8a86";
	public static final String QB_SSO_AUTHORIZE_ACTIVITY_NAME = "qsbk.app.open.auth.SSOAuthActivity";
	public static final String QB_PACKAGE_NAME = "qsbk.app";

	private QiubaiAuthListener mAuthListener;

	/**
	 * Lowest versionCode of the client app that isSupportSSO accepts.
	 */
	public static final int QB_SUPPORT_SSO_VERSION = 83;

	public static final String KEY_CLIENT_ID = "client_id";
	public static final String KEY_REDIRECT_URI = "redirect_uri";
	public static final String KEY_PERMISSIONS = "permissions";

	/**
	 * Package-private; QiuBai creates it and passes itself in.
	 */
	SSO(QiuBai qiubai, Activity activity) {
		this.qiubai = qiubai;
		this.mActivity = activity;
		if(mActivity == null || this.qiubai == null){
			throw new RuntimeException("activity or qiubai is null");
		}
	}

	private String[] authPermissions;

	public void authorize(String[] permissions, QiubaiAuthListener listener) {
		this.mAuthListener = listener;
		Intent intent = new Intent();
		intent.putExtra(KEY_CLIENT_ID, qiubai.getClientId());
		intent.putExtra(KEY_REDIRECT_URI, qiubai.getRedirectURI());

		// Null or empty permissions leave the permissions extra out entirely.
		if (permissions != null && permissions.length > 0) {
			intent.putExtra(KEY_PERMISSIONS,
					TextUtils.join(",", permissions));
		}
		authPermissions = permissions;
		// On success nothing is reported yet; the listener is called later, from onActivityResult.
		int ssoResult = tryNativeClient(intent);

		if (ssoResult != ERROR_CODE_SUCCESS)
			mAuthListener.onAuthException(new QiubaiException(ssoResult, "启动SSO客户端失败"));

	}

	private int tryNativeClient(Intent intent) {
		int result;
		intent.setClassName(QB_PACKAGE_NAME, QB_SSO_AUTHORIZE_ACTIVITY_NAME);
		// The signature check runs before launch, so an app that resolves but has a different
		// certificate is never started. That case returns ERROR_CODE_SIGNATURE_ERROR, and so does
		// an activity that does not resolve at all.
		if (validateAppSignatureForIntent(mActivity, intent, QB_APP_SIGNATURE)) {
			LogUtil.d(LOG_TAG, "start qiubai client sso.");
			result = startActivity(intent);
			LogUtil.d(LOG_TAG, "qiubai client sso succeed:" + result);
		} else {
			result = ERROR_CODE_SIGNATURE_ERROR;
		}
		return result;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.d("on activity result:" + requestCode);
		LogUtil.d("on activity result:" + resultCode);
		boolean handled = false;
		if (requestCode == mRequestCode) {
			handled = true;
			// RESULT_OK expects a "json_resp" string extra. JSON that fails to parse is reported
			// as ERROR_CODE_PARSE_JSON_ERROR.
			if (resultCode == Activity.RESULT_OK) {

				String json_str = data.getStringExtra("json_resp");
				try {
					JSONObject obj = new JSONObject(json_str);
					mAuthListener.onComplete(obj);
				} catch (Exception e) {
					e.printStackTrace();
					mAuthListener.onAuthException(new QiubaiException(ERROR_CODE_PARSE_JSON_ERROR,e.toString()));
				}

			} else if (resultCode == Activity.RESULT_CANCELED) {
				mAuthListener.onCancel();
			}
		}
		return handled;
	}

	public boolean isSupportSSO(){
		return isQbAppSupportSSO(mActivity,QB_PACKAGE_NAME,QB_SUPPORT_SSO_VERSION);
	}

	/**
	 * True only when the package is installed and its versionCode is at least qbSupportSSOVersion;
	 * with the default, 83 or higher passes. A missing package gives false.
	 */
	private boolean isQbAppSupportSSO(Activity activity,String qbPackageName,int qbSupportSSOVersion){
		boolean isSupport = false;
		PackageInfo packageInfo = getPacageInfo(activity,qbPackageName);
		if(packageInfo == null){
			LogUtil.d("获取糗百安装包信息为空");
		}else if(packageInfo.versionCode >= qbSupportSSOVersion){
			isSupport = true;
		}else{
			isSupport = false;
		}
		return isSupport;
	}

	private PackageInfo getPacageInfo(Activity activity,String qbPackageName){
		PackageInfo packageInfo = null;
		try {
			// GET_SIGNATURES fills PackageInfo.signatures, which the signature check reads.
			// NameNotFoundException leaves the result null.
			packageInfo = activity.getPackageManager().getPackageInfo(qbPackageName,PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(LOG_TAG, "obtain package info exception:" + e.getMessage());
		}
		return packageInfo;
	}
	/**
	 * Resolves the explicit intent to the installed activity, then compares each signing
	 * certificate of that package, as hex chars, with appSignature. One match is enough.
	 */
	private boolean validateAppSignatureForIntent(Activity activity, Intent intent, String appSignature) {
		boolean validated = false;
		ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(intent, 0);
		if (resolveInfo == null) {
			LogUtil.d(LOG_TAG, "className:" + intent.getComponent().getClassName());
			LogUtil.d(LOG_TAG, "resolveInfo is null!");
			return validated;
		}
		String packageName = resolveInfo.activityInfo.packageName;
		PackageInfo packageInfo = getPacageInfo(activity,packageName);
		for (Signature signature : packageInfo.signatures) {
			if (signature.toCharsString().equals(appSignature)) {
				validated = true;
				break;
			}
		}
		return validated;
	}

	/**
	 * Any exception from startActivityForResult, such as ActivityNotFoundException, is turned into
	 * ERROR_CODE_ACTIVITY_NOT_FOUND.
	 */
	private int startActivity(Intent intent) {
		int code = ERROR_CODE_SUCCESS;
		try {
			mActivity.startActivityForResult(intent, mRequestCode);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.d(LOG_TAG, "start activity " + intent.getComponent().getClassName() + " error " + e.getMessage());
			code = ERROR_CODE_ACTIVITY_NOT_FOUND;
		}
		return code;
	}

}
