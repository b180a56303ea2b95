/*
 * Drives the phone sign-up screen and, when the launching intent's "from" extra is "forgetPwd",
 * the password-reset screen that shares its layout and requests. initView binds views and picks
 * the title; initData pre-fills the phone and wires watchers that enable the clear icons and both
 * buttons only while their inputs are non-empty. Get-code validates the phone and sends a GET
 * request, and its success starts a 60-second countdown whose timer field also stops the phone
 * watcher from re-enabling that button. Commit validates phone, password and code, sends an MD5
 * digest of the password, and on success stores the returned user and token before finishing with
 * RESULT_OK.
 */
package qsbk.app.ye.ui.login;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.StatusController;
import qsbk.app.ye.controller.UserController;
import qsbk.app.ye.model.StatusModel;
import qsbk.app.ye.model.UserModel;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.model.bean.UserValueObject;
import qsbk.app.ye.network.MobileSignupReqAction;
import qsbk.app.ye.ui.WebViewActivity;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.util.Md5Utils;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.ToastUtil;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{
	protected static final String TAG = RegisterActivity.class.getSimpleName();
	/**
	 * Request flags passed to the controllers so getDataSuccessed and getDataFailed can tell which
	 * request a handler result belongs to.
	 */
	private static final int FLAG_GET_CODE = 100;
	private static final int FLAG_MOBILE_SIGNUP = 101;
	private EditText etPhone;
	private ImageView ivClear;
	private EditText etCode;
	private ImageView ivClearCode;
	private EditText etPwd;
	private ImageView ivClearPwd;
	private Button btnCommit;
	private TextView btnGetCode;
	protected String mCheckKey;
	private TextView tvUserProtocol;//用户协议原则
	/**
	 * Holds the "from" extra; only the value "forgetPwd" changes behaviour, and a missing extra
	 * leaves it null.
	 */
	private String from;
	/**
	 * Non-null only while a countdown is running; onFinish sets it back to null.
	 */
	private CountDownTimer mCountDownTimer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected int getLayoutId() {
		return R.layout.activity_register;
	}

	@Override
	public void initView() {
		Intent intent = getIntent();
		if(intent != null){
			// isFromForgetPwd reads this value, both for the title below and for each later mode
			// check.
			from = intent.getStringExtra("from");
		}
		if(isFromForgetPwd()){
			setTitle("找回密码");
		}else{
			setTitle("注册");
		}
		setUp();
		etPhone = (EditText) findViewById(R.id.et_phone);
		ivClear = (ImageView) findViewById(R.id.iv_clear);
		etCode = (EditText) findViewById(R.id.et_code);
		ivClearCode = (ImageView) findViewById(R.id.iv_clear_code);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		ivClearPwd = (ImageView) findViewById(R.id.iv_clear_pwd);
		btnCommit = (Button) findViewById(R.id.btn_commit);
		btnGetCode = (TextView) findViewById(R.id.btn_get_code);
		tvUserProtocol = (TextView) findViewById(R.id.tv_user_protocol);
	}

	protected boolean isFromForgetPwd() {
		// Calling equals on the literal makes a null from simply return false.
		return "forgetPwd".equals(from);
	}

	@Override
	public void initData() {
		Intent intent = getIntent();
		if(intent != null){
			String phone = intent.getStringExtra("phone");
			etPhone.setText(phone);
		}
		if(isFromForgetPwd()){
			etPwd.setHint("新密码（6~20位字符）");
			btnCommit.setText("提交");
			// Reset mode has no agreement, so the protocol row and tips are hidden.
			findViewById(R.id.ll_protocol).setVisibility(View.GONE);
			findViewById(R.id.tv_tips).setVisibility(View.GONE);
		}
		// setFlags replaces every paint flag rather than adding one, so anti-aliasing has to be
		// switched on again on the next line.
		tvUserProtocol.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		tvUserProtocol.getPaint().setAntiAlias(true);
		tvUserProtocol.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userProtocolUrl = "http://app-service.example/policy.html";
				Intent intent = new Intent();
				intent.setClass(getActivity(), WebViewActivity.class);
				intent.putExtra("url", userProtocolUrl);
				intent.putExtra("title", getString(R.string.login_user_protocol));
				startActivity(intent);
			}
		});
		etPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				ivClear.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
				setCommitBtnEnable();
				// While the countdown runs the get-code button must stay disabled, so phone edits
				// re-evaluate it only after onFinish has cleared the timer.
				if (mCountDownTimer == null) {
					setGetCodeBtnEnable();
				}
			}
		});
		etPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The clear icon shows only for a field that both has focus and holds text.
				ivClear.setVisibility(etPhone.length() == 0 || !hasFocus  ? View.GONE : View.VISIBLE);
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
				ivClearPwd.setVisibility(etPwd.length() == 0 || !hasFocus  ? View.GONE : View.VISIBLE);
			}
		});
		etCode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				ivClearCode.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
				setCommitBtnEnable();
			}
		});
		etCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				ivClearCode.setVisibility(etCode.length() == 0 || !hasFocus  ? View.GONE : View.VISIBLE);
			}
		});
		// Sets the icon for a phone number pre-filled from the intent.
		ivClear.setVisibility(etPhone.length() == 0 ? View.GONE : View.VISIBLE);
		
		setCommitBtnEnable();
		setGetCodeBtnEnable();
		
		ivClear.setOnClickListener(this);
		ivClearPwd.setOnClickListener(this);
		ivClearCode.setOnClickListener(this);
		btnCommit.setOnClickListener(this);
		btnGetCode.setOnClickListener(this);
	}
	private void startCountDown(){
		btnGetCode.setEnabled(false);
		btnGetCode.setText("重新发送 60s");
		btnGetCode.setBackgroundColor(getResources().getColor(R.color.light_gray_2));
		// Ticks every 1000 ms for 60 s; with 58,990 ms left the integer division gives the label
		// "重新发送 58s".
		mCountDownTimer = new CountDownTimer(60*1000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				btnGetCode.setText("重新发送 "+millisUntilFinished/1000+"s");
			}
			
			@Override
			public void onFinish() {
				btnGetCode.setBackgroundResource(R.drawable.publish_selector);
				btnGetCode.setEnabled(true);
				btnGetCode.setText("获取验证码");
				// Clearing the field lets the phone watcher manage the button again.
				mCountDownTimer = null;
			}
		}.start();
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
			// The checks short-circuit in this order, so only the first invalid field raises a
			// toast.
			if(checkPhone() && checkPwd() && checkCode()){
				requestRegister();
			}
			break;
		case R.id.iv_clear_code:
			etCode.setText("");
			break;
		case R.id.btn_get_code:
			if(checkPhone()){
				// The old code is cleared and the field focused before the new code is requested.
				etCode.setText("");
				etCode.requestFocus();
				requestCode();
			}
			break;
		}
	}
	public void setCommitBtnEnable(){
		// Only non-emptiness is checked here; the full format rules run in the check methods when
		// commit is tapped.
		boolean enabled = etPhone.length() > 0  
				&& etPwd.length() > 0
				&& etCode.length() > 0;
		btnCommit.setEnabled(enabled);
		if(!enabled){
			btnCommit.setBackgroundColor(getResources().getColor(R.color.light_gray_2));
		}else{
			btnCommit.setBackgroundResource(R.drawable.publish_selector);
		}
	}
	public void setGetCodeBtnEnable(){
		boolean enabled = etPhone.length() > 0;
		btnGetCode.setEnabled(enabled);
		if(!enabled){
			btnGetCode.setBackgroundColor(getResources().getColor(R.color.light_gray_2));
		}else{
			btnGetCode.setBackgroundResource(R.drawable.publish_selector);
		}
	}
	private void requestCode() {
		String phone = getPhone();
		String url = "https://app-service.example/api/v1/user/phone/getcode";
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone_number", phone);
		// The server is told whether the code is for a reset ("retrieve") or a new account
		// ("signup").
		params.put("source", isFromForgetPwd() ? "retrieve" : "signup");
		StatusModel model = new StatusModel(url, params);
		model.setReqAsGet();
		StatusController controller = new StatusController(mHandler, FLAG_GET_CODE, model);
		controller.execute();
		// The dialog is hidden again in getDataSuccessed or getDataFailed.
		showSavingDialog("正在获取验证码");
	}
	/**
	 * Checks run as empty, space, exactly 11 characters, digits only; "1380013800" fails on
	 * length, while "1380013800a" passes length and fails the digit check.
	 */
	private boolean checkPhone(){
		String phone = getPhone();
		if(TextUtils.isEmpty(phone)){
			ToastUtil.Short("请输入手机号");
		}else if(phone.contains(" ")){
			ToastUtil.Short("手机号不能包含空格");
		}else if(phone.length() != 11){
			ToastUtil.Short("手机号长度不对");
		}else if(!TextUtils.isDigitsOnly(phone)){
			ToastUtil.Short("手机号格式不正确");
		}else{
			return true;
		}
		return false;
	}
	public String getPhone(){
		return etPhone.getText().toString();
	}
	/**
	 * Requires exactly 6 characters with no spaces; digits are not enforced here.
	 */
	private boolean checkCode(){
		String code = getCode();
		if(TextUtils.isEmpty(code)){
			ToastUtil.Short("请输入验证码");
		}else if(code.contains(" ")){
			ToastUtil.Short("验证码不能包含空格");
		}else if(code.length() != 6){
			ToastUtil.Short("验证码错误");
		}else{
			return true;
		}
		return false;
	}
	public String getCode(){
		return etCode.getText().toString();
	}
	/**
	 * Length must be 6 to 20 inclusive: "12345" is rejected, a 20-character password is accepted.
	 */
	private boolean checkPwd(){
		String pwd = getPwd();
		if(TextUtils.isEmpty(pwd)){
			ToastUtil.Short("请输入密码");
		}else if(pwd.length() < 6 || pwd.length() > 20){
			ToastUtil.Short("密码由6~20位字符组成");
		}else{
			return true;
		}
		return false;
	}
	public String getPwd(){
		return etPwd.getText().toString();
	}
	
	private void requestRegister() {
		String phone = getPhone();
		String code = getCode();
		String pwd = getPwd();
		MobileSignupReqAction reqAction = null;
		if(isFromForgetPwd()){
			// Reset and sign-up use different endpoints but the same request fields.
			reqAction = new MobileSignupReqAction("https://app-service.example/api/v1/user/phone/retrieve");
		}else{
			reqAction = new MobileSignupReqAction("https://app-service.example/api/v1/user/phone/signup");
		}
		reqAction.phone_number = phone;
		// The server receives the Md5Utils digest of the typed password, not the text itself.
		reqAction.password = Md5Utils.encryptMD5(pwd);
		reqAction.ident_code = code;
		UserModel model = new UserModel(reqAction);
		UserController controller = new UserController(mHandler, FLAG_MOBILE_SIGNUP, model);
		controller.execute();
		if(isFromForgetPwd()){
			showSavingDialog("正在提交");
		}else{
			showSavingDialog("正在注册");
		}
	}
	
	@Override
	protected void getDataSuccessed(int flag, Object object) {
		super.getDataSuccessed(flag, object);
		switch (flag) {
		case FLAG_GET_CODE:
			hideSavingDialog();
			ToastUtil.Short("验证码已发送到您的手机");
			// The countdown starts only after the server confirms the code was sent, not on the
			// tap.
			startCountDown();
			break;
		case FLAG_MOBILE_SIGNUP:
			hideSavingDialog();
			if(isFromForgetPwd()){
				ToastUtil.Short("已重新设置密码");
			}else{
				ToastUtil.Short("注册成功");
			}
			UserValueObject uvo = (UserValueObject) object;
			// If the response lacks a user or token, nothing is stored and the screen stays open
			// after the toast.
			if(uvo!=null && uvo.hasUser() && uvo.hasToken()){
				User user = uvo.getUser();
				PreferenceUtils.instance().setUser(user);
				PreferenceUtils.instance().setToken(uvo.getToken());
				// Only a new sign-up continues to profile completion; both modes then finish with
				// RESULT_OK.
				if(!isFromForgetPwd()){
					toInfoComplete(user);
				}
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
	}
	private void toInfoComplete(User user) {
		// The name is blanked before handing the user over, so the completion screen starts with
		// an empty name.
		user.name = "";
		Intent intent = new Intent();
		intent.setClass(this, InfoCompleteActivity.class);
		intent.putExtra("user", user);
		startActivity(intent);
	}

	@Override
	protected void getDataFailed(int flag, int err, String errMsg) {
		super.getDataFailed(flag, err, errMsg);
		hideSavingDialog();
		// Shows the code and message together, e.g. err 500 with "busy" gives "(500)busy".
		ToastUtil.Long("(" + err + ")" + errMsg);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops pending ticks from updating views of a destroyed activity.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
	}
}
