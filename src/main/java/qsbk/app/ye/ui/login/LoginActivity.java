/*
 * Shows a grid of social-account login choices and a phone-login entry, and turns a successful
 * login into a stored user and token. Tapping a grid cell goes to onItemClick and then doBind in
 * BaseBindActivity, which later calls requestBind(flag) with the token, sns, openid and expires
 * fields it holds. UserController answers through mHandler into getDataSuccessed or getDataFailed,
 * keyed by the same flag. Error -214 opens SnsSignupActivity with the social profile instead. A
 * RESULT_OK from that screen or from MobileLoginActivity also closes this one with RESULT_OK.
 */
package qsbk.app.ye.ui.login;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import qsbk.app.ye.ConfigManager;
import qsbk.app.ye.R;
import qsbk.app.ye.controller.UserController;
import qsbk.app.ye.model.UserModel;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.model.bean.UserValueObject;
import qsbk.app.ye.network.SigninReqAction;
import qsbk.app.ye.ui.WebViewActivity;
import qsbk.app.ye.ui.base.BaseBindActivity;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.ToastUtil;

public class LoginActivity extends BaseBindActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	private GridView mGridView;
	private ImageView ivClose;
	private LinearLayout llPhoneLogin;
    private TextView tvUserProtocol;
    /**
     * Read from the launching intent's "obj" extra; nothing else in this class reads it.
     */
    protected Object obj;
    /**
     * Kept apart from request code 0, which toMobileLogin uses.
     */
    private static final int REQUEST_CODE_INFO_COMPLETE = 1000;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            obj = intent.getSerializableExtra("obj");
        }
    }
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_login;
	}

	@Override
	protected void initView() {
		mGridView = (GridView) findViewById(R.id.grid);
		mGridView.setOnItemClickListener(this);
		// A fully transparent selector, so tapped cells show no highlight.
		mGridView.setSelector(new ColorDrawable(0));
		
		ivClose = (ImageView) findViewById(R.id.iv_close);
		ivClose.setOnClickListener(this);
		llPhoneLogin = (LinearLayout) findViewById(R.id.ll_phone_login);
		llPhoneLogin.setOnClickListener(this);
		
        tvUserProtocol = (TextView) findViewById(R.id.tv_user_protocol);
	}

	@Override
	protected void initData() {
		String channel = ConfigManager.getInstance().getChannel();
		// Any channel other than "ye", including null since equals is called on the literal, gets
		// these four items here. On "ye", the parent fills mAccountItems.
		if (!"ye".equals(channel)) {
		    // The third arguments 1 to 4 match the flags handled in requestBind and in both result
		    // callbacks.
		    mAccountItems = new Item[] {
	                new Item(getLoginItemWechat(), "微信", 1),
	                new Item(getLoginItemSina(), "微博", 2),
	                new Item(getLoginItemQQ(), "QQ", 3),
	                new Item(getLoginItemQsbk(), "糗事百科", 4), };
		} else {
			super.initData();
		}

		// LoginAdapter reads mAccountItems, so the array must be chosen before this line.
		mGridView.setAdapter(new LoginAdapter());
		
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		// Underlining through paint flags makes the text look like a link without any span markup.
		tvUserProtocol.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvUserProtocol.getPaint().setAntiAlias(true);  //抗锯齿
        // Opens the policy page in WebViewActivity, passing its url and title as extras.
        tvUserProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://app.example/policy.html";
                Intent intent = new Intent();
                intent.setClass(getActivity(), WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", getString(R.string.login_user_protocol));
                startActivity(intent);
            }
        });
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 0 is the phone login and REQUEST_CODE_INFO_COMPLETE is the social signup. A success
		// from either is passed up, so whoever opened this screen sees the login as done.
		if ((requestCode == REQUEST_CODE_INFO_COMPLETE || requestCode == 0) && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public int getLoginItemQsbk() {
		return R.drawable.login_item_qsbk;
	}

	@Override
	public int getLoginItemWechat() {
		return R.drawable.login_item_wechat;
	}

	@Override
	public int getLoginItemQQ() {
		return R.drawable.login_item_qq;
	}

	@Override
	public int getLoginItemSina() {
		return R.drawable.login_item_sina;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_close:
			finish();
			break;
		case R.id.ll_phone_login:
			toMobileLogin();
			break;
		default:
			break;
		}
	}
	
	private void toMobileLogin() {
		Intent intent = new Intent();
		intent.setClass(this, MobileLoginActivity.class);
		startActivityForResult(intent, 0);
	}

	private class LoginAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mAccountItems.length;
		}

		@Override
		public Object getItem(int position) {
			return mAccountItems[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(LoginActivity.this, R.layout.item_login, null);
			}
			Item item = mAccountItems[position];
			TextView textView = (TextView) convertView.findViewById(R.id.title);
			textView.setText(item.title);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
			imageView.setImageResource(item.iconResId);
			// The whole cell takes the tap and replays it as a grid item click, with the position
			// also used as the id, so a tap anywhere in the cell reaches onItemClick.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mGridView.performItemClick(v, position, position);
				}
			});
			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Item item = mAccountItems[position];
		doBind(item);
	}

	@Override
	protected void requestBind(int flag) {
		showSavingDialog(R.string.login_processing);
		SigninReqAction reqAction = new SigninReqAction();
		// Only flags 1 to 4 copy the credentials. Any other flag sends a SigninReqAction with
		// those fields unset.
		switch (flag) {
		case 1:
		case 2:
		case 3:
		case 4:
			reqAction.token = token;
			reqAction.sns = sns;
			reqAction.openid = openid;
			reqAction.expires = expires;
			break;
		}
		UserModel model = new UserModel(reqAction);
		// The flag travels with the controller, so the callbacks can tell which request answered.
		UserController controller = new UserController(mHandler, flag, model);
		controller.execute();
	}
	
	@Override
	protected void getDataSuccessed(int flag, Object object) {
		super.getDataSuccessed(flag, object);
		switch (flag) {
		case 1:
		case 2:
		case 3:
		case 4:
			hideSavingDialog();
			// The toast shows even when the reply lacks a user or token. In that case the screen
			// stays open.
			ToastUtil.Long(R.string.login_success);
			UserValueObject uvo = (UserValueObject) object;
			if (uvo != null && uvo.hasUser() && uvo.hasToken()) {
				User user = uvo.getUser();
				PreferenceUtils.instance().setUser(user);
				PreferenceUtils.instance().setToken(uvo.getToken());
				// 登录成功后，预约推送
				toPushUserBind();
				setResult(RESULT_OK);
				finish();
			}
			break;
		case FLAG_PUSH_USER_BIND: // 推送，用户绑定
			// Records that push binding is done.
			PreferenceUtils.instance().putBoolean("push_user_bind", true);
			break;
		}
	}

	@Override
	protected void getDataFailed(int flag, int errCode, String errMsg) {
		super.getDataFailed(flag, errCode, errMsg);
		switch (flag) {
		case 1:
		case 2:
		case 3:
		case 4:
			hideSavingDialog();
			// Only -214 leads to the signup screen. Every other code shows a toast as
			// "(code)message", for example "(-1)failed".
			if (errCode == -214) {
				toInfoComplete(flag);
			} else {
				ToastUtil.Long("(" + errCode + ")" + errMsg);
			}
			break;
		case FLAG_PUSH_USER_BIND: // 推送，用户绑定
			// -805 is recorded as bound, the same as a success. Other push failures leave the
			// preference unset.
			if (errCode == -805) {
				PreferenceUtils.instance().putBoolean("push_user_bind", true);
			}
			break;
		}
	}

	private void toInfoComplete(int flag) {
		String avatar = icon;
		// Only for flag 3, an avatar URL ending in "/40" is swapped for "/160". For example,
		// "a/b/40" has length 6, substring(0, 3) gives "a/b", and the result is "a/b/160".
		if (flag == 3) {
			if (!TextUtils.isEmpty(avatar)) {
				if (avatar.endsWith("/40")) {
					avatar = avatar.substring(0, avatar.length()-3) + "/160"; // 40转成160
				}
			}
		}
		Intent intent = new Intent();
		// This opens SnsSignupActivity itself, carrying the whole social profile. Its result
		// returns under REQUEST_CODE_INFO_COMPLETE.
		intent.setClass(this, SnsSignupActivity.class);
		intent.putExtra("token", token);
		intent.putExtra("type", type);
		intent.putExtra("sns", sns);
		intent.putExtra("openid", openid);
		intent.putExtra("expires", expires);
		intent.putExtra("name", nickname);
		intent.putExtra("avatar", avatar);
		intent.putExtra("gender", gender);
		startActivityForResult(intent, REQUEST_CODE_INFO_COMPLETE);
	}
	
	@Override
	protected boolean systembarTintEnable() {
		return false;
	}

}
