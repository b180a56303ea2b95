/*
 * Runs a phone-number and password login form. Text and focus listeners show or hide each field's
 * clear icon, and setCommitBtnEnable keeps the submit button enabled only while both fields have
 * text. On submit, checkPhone and then checkPwd validate the input. requestLogin then sends the
 * phone and an MD5 hash of the password through UserController under FLAG_MOBILE_SIGNIN. A reply
 * with both user and token is saved to PreferenceUtils, and the screen closes with RESULT_OK.
 * Register and forgot-password both open RegisterActivity, and a RESULT_OK from it closes this
 * screen the same way.
 */
package qsbk.app.ye.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.UserController;
import qsbk.app.ye.model.UserModel;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.model.bean.UserValueObject;
import qsbk.app.ye.network.MobileSigninReqAction;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.util.Md5Utils;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.ToastUtil;

public class MobileLoginActivity extends BaseActivity implements View.OnClickListener {
	protected static final String TAG = MobileLoginActivity.class.getSimpleName();
	
	private EditText etPhone, etPwd;
	private ImageView ivClear, ivClearPwd;
	private Button btnCommit;
	private TextView btnForgetPwd, btnRegister;
	
	private static final int REQUEST_CODE_SMS_CODE_LOGIN = 0;
	private static final int REQUEST_CODE_REGISTER = 1;

	/**
	 * Tags the login request, so getDataSuccessed can recognise its reply.
	 */
	private static final int FLAG_MOBILE_SIGNIN = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_mobile_login;
	}
	
	@Override
	public void initView() {
		setTitle("登录");
		setUp();
		
		etPhone = (EditText) findViewById(R.id.et_phone);
		ivClear = (ImageView) findViewById(R.id.iv_clear);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		ivClearPwd = (ImageView) findViewById(R.id.iv_clear_pwd);
		btnCommit = (Button) findViewById(R.id.btn_commit);
		btnForgetPwd = (TextView) findViewById(R.id.btn_forget_pwd);
		btnRegister = (TextView) findViewById(R.id.btn_register);

	}

	@Override
	public void initData() {
		etPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Text changes show the icon whenever the field is non-empty, without checking
				// focus. The submit button state is then recomputed.
				ivClear.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
				setCommitBtnEnable();
			}
		});
		etPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On a focus change the icon shows only when the field is both focused and
				// non-empty.
				ivClear.setVisibility((etPhone.length() == 0 || !hasFocus) ? View.GONE : View.VISIBLE);
			}
		});
		
		etPwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				ivClearPwd.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
				setCommitBtnEnable();
			}
		});
		etPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				ivClearPwd.setVisibility((etPwd.length() == 0 || !hasFocus) ? View.GONE : View.VISIBLE);
			}
		});
		
		// Called once up front, so the button starts disabled when both fields are empty.
		setCommitBtnEnable();
		
		ivClear.setOnClickListener(this);
		ivClearPwd.setOnClickListener(this);
		btnCommit.setOnClickListener(this);
		btnForgetPwd.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
	}
	
	public void setCommitBtnEnable(){
		
			// Both fields must be non-empty. A disabled button gets a flat gray color, and an
			// enabled one gets the selector drawable back.
			boolean isEnable = etPhone.length() > 0 && etPwd.length() > 0;
			btnCommit.setEnabled(isEnable);
			if (!isEnable) {
				btnCommit.setBackgroundColor(getResources().getColor(R.color.light_gray_2));
			}else {
				btnCommit.setBackgroundResource(R.drawable.publish_selector);
			}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_clear:
			etPhone.setText("");
			break;
		case R.id.iv_clear_pwd:
			etPwd.setText("");
			break;
		case R.id.btn_commit:
			// The && short-circuits, so a bad phone number skips the password check and only one
			// toast appears.
			if(checkPhone() && checkPwd())
				requestLogin();
			break;
		case R.id.btn_forget_pwd:
			toForgetPwd();
			break;
		case R.id.btn_register:
			toRegister();
			break;
		}
	}
	
	private void toRegister() {
		Intent intent = new Intent();
		intent.setClass(this, RegisterActivity.class);
		// Prefills the register screen with whatever phone number is typed, even an empty one.
		intent.putExtra("phone", getPhone());
		startActivityForResult(intent, REQUEST_CODE_REGISTER);
	}
	
	private void toForgetPwd() {
		Intent intent = new Intent();
		intent.setClass(this, RegisterActivity.class);
		// The same screen and request code as toRegister, told apart only by the "from" extra.
		intent.putExtra("from", "forgetPwd");
		intent.putExtra("phone", getPhone());
		startActivityForResult(intent, REQUEST_CODE_REGISTER);
	}
	
	private boolean checkPhone() {
		boolean result = false;
		String number = getPhone();
		if (TextUtils.isEmpty(number)) {
			ToastUtil.Short("请输入手机号");
		} else if (number.contains(" ")) {
			ToastUtil.Short("手机号不能包含空格");
		} else if (number.length() != 11) {
			ToastUtil.Short("手机号长度不对");
		} else {
			result = true;
		}
		return result;
	}
	
	public String getPhone(){
		return etPhone.getText().toString();
	}
	
	private boolean checkPwd() {
		boolean result = false;
		String passwd = getPwd();
		if (TextUtils.isEmpty(passwd)) {
			ToastUtil.Short("请输入密码");
		} else if (passwd.length() < 6 || passwd.length() > 20) {
			ToastUtil.Short("密码由6~20位字符组成");
		} else {
			result = true;
		}
		return result;
	}
	
	public String getPwd(){
		return etPwd.getText().toString();
	}
	
	private void requestLogin() {
		String phone = getPhone();
		String pwd = getPwd();
		
		MobileSigninReqAction reqAction = new MobileSigninReqAction();
		reqAction.phone_number = phone;
		// Only the MD5 hash from Md5Utils is sent, never the typed text.
		reqAction.password = Md5Utils.encryptMD5(pwd);
		UserModel model = new UserModel(reqAction);
		UserController controller = new UserController(mHandler, FLAG_MOBILE_SIGNIN, model);
		controller.execute();
		// Shown after execute. Both result callbacks hide it.
		showSavingDialog("正在登录");
	}
	
	@Override
	protected void getDataSuccessed(int flag, Object object) {
		super.getDataSuccessed(flag, object);
		switch (flag) {
		case FLAG_MOBILE_SIGNIN:
			hideSavingDialog();
			ToastUtil.Short("登录成功");
			UserValueObject uvo = (UserValueObject) object;
			// The toast shows regardless, but the screen closes only when both user and token came
			// back.
			if (uvo != null && uvo.hasUser() && uvo.hasToken()) {
				User user = uvo.getUser();
				PreferenceUtils.instance().setUser(user);
				PreferenceUtils.instance().setToken(uvo.getToken());
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
	}
	
	@Override
	protected void getDataFailed(int flag, int err, String errMsg) {
		super.getDataFailed(flag, err, errMsg);
		// Any failing flag hides the dialog and shows "(code)message".
		hideSavingDialog();
		ToastUtil.Long("(" + err + ")" + errMsg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from either code closes this screen with RESULT_OK. LoginActivity, which
		// started it with request code 0, then closes too.
		if ((requestCode == REQUEST_CODE_SMS_CODE_LOGIN || requestCode == REQUEST_CODE_REGISTER) && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
}
