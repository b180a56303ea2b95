/*
 * Completes sign-up for a user arriving from a social login, reusing EditActivity's
 * profile-editing views with location and description hidden. Intent extras supply the provider
 * token, type, sns code, openid and expiry plus a first name, avatar and gender; loadData then
 * asks the provider's user-info endpoint for a nickname and avatar and refreshes the views. The
 * done action builds a sign-up request from those extras and the edited nickname, gender, birthday
 * and avatar, and on success stores the user and token, binds a saved push token if there is one,
 * and finishes with RESULT_OK. toSaveName sends the nickname under FLAG_CHECK_NAME, while
 * toSaveSex and toSaveAstrology do nothing here.
 */
package qsbk.app.ye.ui.login;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.StatusController;
import qsbk.app.ye.controller.UserController;
import qsbk.app.ye.model.StatusModel;
import qsbk.app.ye.model.UserModel;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.model.bean.UserValueObject;
import qsbk.app.ye.network.SignupReqAction;
import qsbk.app.ye.ui.user.EditActivity;
import qsbk.app.ye.util.HttpUtil;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.ToastUtil;

public class SnsSignupActivity extends EditActivity {
	private String token;
	private String type;
	/**
	 * Provider code; only "qq", "wb" and "wx", compared case-insensitively, make loadData fetch a
	 * profile.
	 */
	private String sns;
	private String openid;
	/**
	 * Stays 0 when the intent carries no "expires" extra.
	 */
	private long expires;
	private String name;
	protected String avatar;
	protected String gender;
	private static final int FLAG_CHECK_NAME = 10;
	protected static final int FLAG_SIGNUP = 11;
	private static final int FLAG_PUSH_USER_BIND = 12;
	private TextView btnDone;
	@Override
	protected void initView() {
		super.initView();
		btnDone = (TextView) findViewById(R.id.tv_action);
	}

	@Override
	protected void initData() {
		super.initData();
		Intent intent = getIntent();
		if(intent!=null){
			token = intent.getStringExtra("token");
			type = intent.getStringExtra("type");
			sns = intent.getStringExtra("sns");
			openid = intent.getStringExtra("openid");
			expires = intent.getLongExtra("expires", 0);
			name = intent.getStringExtra("name");
			avatar = intent.getStringExtra("avatar");
			gender = intent.getStringExtra("gender");
		}
		// The intent's values are shown first, so the screen is filled before the remote profile
		// arrives.
		setUserViewContent();

		loadData();
		
		findViewById(R.id.iv_up).setVisibility(View.GONE);
		setTitle(getString(R.string.signup_title));
		btnDone.setVisibility(View.VISIBLE);
		btnDone.setText(R.string.login_done);
		btnDone.setOnClickListener(this);
		llLocation.setVisibility(View.GONE);
		llDesc.setVisibility(View.GONE);
	}

	protected void setUserViewContent() {
		// An empty name leaves the current nickname untouched, while avatar and gender are applied
		// even when empty or null.
		if(!TextUtils.isEmpty(name)){
			setNickName(name);
		}
		setAvatar(avatar);
		mSettedSex = gender;
		showSexInUI(mSettedSex);
	}
	public  void loadData() {
		String url = null;
		// Any other provider code returns here and sends no request.
		if("qq".equalsIgnoreCase(sns)){
			url = "https://graph.qq.com/user/get_user_info?access_token="
					+ token
					+ "&oauth_consumer_key=YOUR_QQ_APP_ID&openid=" + openid;
		}else if("wb".equalsIgnoreCase(sns)){
			url = "https://api.weibo.com/2/users/show.json?access_token=" + token + "&uid=" + openid;
		}else if("wx".equalsIgnoreCase(sns)){
			url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", token, openid);
		}else{
			return;
		}
		HttpUtil.get(url, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// optString yields "" for a missing key, so a response without a nickname keeps
				// the shown name but sets avatar to "".
				if("qq".equalsIgnoreCase(sns)){
					name = response.optString("nickname");
					avatar = response.optString("figureurl_qq_2");
				}else if("wb".equalsIgnoreCase(sns)){
					name = response.optString("name");
					avatar = response.optString("avatar_large");
				}else if("wx".equalsIgnoreCase(sns)){
					name = response.optString("nickname");
					avatar = response.optString("headimgurl");
				}
				setUserViewContent();
			}
			public void onFailure(int statusCode,
					Header[] headers,
					String responseString,
					Throwable throwable) {
				// On failure the views keep the values taken from the intent.
				super.onFailure(statusCode, headers, responseString, throwable);
			}
		});
	}

	@Override
	protected void initExtra() {
		super.initExtra();
		Intent intent = getIntent();
		if(intent!=null){
			token = intent.getStringExtra("token");
			type = intent.getStringExtra("type");
			openid = intent.getStringExtra("openid");
			expires = intent.getLongExtra("expires", 0);
			name = intent.getStringExtra("name");
			avatar = intent.getStringExtra("avatar");
			gender = intent.getStringExtra("gender");
		}
	}
	protected void getDataSuccessed(int flag, Object object) {
		switch (flag) {
		case FLAG_SIGNUP:
			ToastUtil.Short(R.string.signup_success);
			hideSavingDialog();
			UserValueObject uvo = (UserValueObject) object;
			if(uvo!=null && uvo.hasUser() && uvo.hasToken()){
				User user = uvo.getUser();
				if(TextUtils.isEmpty(user.headurl)){
					if(!TextUtils.isEmpty(mSettedAvatarLocalPath)){
						user.headurl = "file://" + mSettedAvatarLocalPath;
					}else if(!TextUtils.isEmpty(avatar)){
						user.headurl = avatar;
					}
				}
				PreferenceUtils.instance().setUser(user);
				PreferenceUtils.instance().setToken(uvo.getToken());
				// The bind request is fired before the activity finishes.
				toPushUserBind();
				setResult(RESULT_OK);
				finish();
			}
			break;
		case FLAG_PUSH_USER_BIND:
			// Records that the push token is bound to this user.
			PreferenceUtils.instance().putBoolean("push_user_bind", true);
			break;
		}
	}
	private void toPushUserBind() {
		// The default "" means no saved push token, in which case no request is sent.
		String pushToken = PreferenceUtils.instance().getString("push_token", "");
		if(!TextUtils.isEmpty(pushToken)){
			String url = "http://app-service.example/api/v1/push/user/bind";
			Map<String, String> params = new HashMap<String, String>();
			params.put("push_name", "ixintui");
			params.put("push_token", pushToken);
			StatusModel model = new StatusModel(url);
			model.setReqAsPost();
			model.setParams(params);
			StatusController controller = new StatusController(mHandler, FLAG_PUSH_USER_BIND, model);
			controller.execute();
		}
	}

	protected void getDataFailed(int flag, int err, String errMsg) {
		super.getDataFailed(flag, errMsg);
		switch (flag) {
		case FLAG_CHECK_NAME:
			ToastUtil.Short(errMsg);
			break;
		case FLAG_SIGNUP:
			hideSavingDialog();
			ToastUtil.Short(errMsg);
			break;
		case FLAG_PUSH_USER_BIND:
			// Error code -805 is also recorded as bound.
			if(err == -805){
				PreferenceUtils.instance().putBoolean("push_user_bind", true);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		case R.id.tv_action:
			submitSignup();
			break;
		}
	}

	/**
	 * A nickname is required; an empty one only shows a toast.
	 */
	protected void submitSignup() {
		String name = getNickName();
		if(TextUtils.isEmpty(name)){
			ToastUtil.Long(R.string.user_edit_nick_is_not_allow_empty);
		}else{
			SignupReqAction reqAction = new SignupReqAction();
			reqAction.token = token;
			reqAction.type = type;
			reqAction.openid = openid;
			reqAction.expires = expires;
			// A locally picked image is sent as a path with type "bit", otherwise the provider
			// avatar as type "url", otherwise an empty type and no avatar.
			if (!TextUtils.isEmpty(mSettedAvatarLocalPath)){
				reqAction.avatar = mSettedAvatarLocalPath;
				reqAction.avatar_type = "bit";
			}else if(!TextUtils.isEmpty(avatar)){
				reqAction.avatar = avatar;
				reqAction.avatar_type = "url";
			}else {
				reqAction.avatar_type = "";
			}
			reqAction.login = name;
			reqAction.gender = mSettedSex;
			reqAction.birthday = getBirthday();
			UserModel model = new UserModel(reqAction);
			UserController controller = new UserController(mHandler, FLAG_SIGNUP, model);
			controller.execute();
			showSavingDialog(getString(R.string.signup_processing),false);
		}
	}
	
	protected void toSaveName(String name) {
		if(!TextUtils.isEmpty(name)){
			try {
				String url = "http://app-service.example/api/v1/user/signup";
				mStatusModel = new StatusModel(url);
				mStatusModel.setReqAsGet();
				// The nickname is URL-encoded as UTF-8 before being sent as the "login" parameter.
				mStatusModel.setParams(new Pair<String, String>("login", URLEncoder.encode(name, "utf-8")));
				mStatusController = new StatusController(mHandler, FLAG_CHECK_NAME, mStatusModel);
				mStatusController.execute();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	protected void toSaveSex() {
	}
	protected void toSaveAstrology() {
	}

	@Override
	public void submitAvatar(String path) {
		// The path argument is not used; after a 500 ms delay the avatar view shows the image at
		// mSettedAvatarLocalPath.
		ivAvatar.postDelayed(new Runnable() {

			@Override
			public void run() {
				ivAvatar.setImageURI(Uri.parse("file://" + mSettedAvatarLocalPath));

			}
		}, 500);
	}
}
