/*
 * Completes a signup by sending a nickname, gender, birthday and an optional avatar path, together
 * with the stored token, as a FLAG_SIGNUP request through UserController. The avatar, gender,
 * mUser, mHandler and dialog helpers come from SnsSignupActivity, which also handles the result.
 * The back key is held here: it only shows a prompt dialog and never closes the screen.
 */
package qsbk.app.ye.ui.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.UserController;
import qsbk.app.ye.model.UserModel;
import qsbk.app.ye.network.InfoCompleteReqAction;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.ToastUtil;

public class InfoCompleteActivity extends SnsSignupActivity {
	@Override
	protected void initData() {
		super.initData();

		// mUser is prepared by super.initData(), so this must run after it. When mUser is null,
		// the parent's avatar and gender stay as they were.
		if(mUser != null){
			avatar = mUser.headurl;
			gender = mUser.gender;
		}
	}
	
	@Override
	protected void submitSignup() {

		String name = getNickName();
		// An empty nickname stops here with a toast, before any request is built.
		if (TextUtils.isEmpty(name)) {
			ToastUtil.Long(R.string.user_edit_nick_is_not_allow_empty);
			return;
		}

		// With no mUser, nothing is sent and no progress dialog appears.
		if (mUser != null) {
			InfoCompleteReqAction reqAction = new InfoCompleteReqAction();
			// The avatar is only sent when a local image path was chosen.
			if (!TextUtils.isEmpty(mSettedAvatarLocalPath))
				reqAction.avatar = mSettedAvatarLocalPath;
			
			reqAction.token = PreferenceUtils.instance().getToken();
			reqAction.login = name;
			reqAction.gender = mSettedSex;
			reqAction.birthday = getBirthday();

			UserModel model = new UserModel(reqAction);
			UserController controller = new UserController(mHandler,
					FLAG_SIGNUP, model);
			controller.execute();

			// The dialog is not cancelable. The reply comes back through mHandler under
			// FLAG_SIGNUP.
			showSavingDialog(getString(R.string.signup_processing),false);
		}

	}
	@Override
	public void onBackPressed() {
		showWarnDialog();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning false without calling super skips the default back handling, so the screen
		// stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) { //监控/拦截/屏蔽返回键
			showWarnDialog();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;

	}
	
	/**
	 * The only button just dismisses the dialog, and the user stays on this screen.
	 */
	private void showWarnDialog()
	{
		new AlertDialog.Builder(this)
    	.setMessage("请输入昵称完成注册！")
    	.setPositiveButton("确定", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    		    dialog.dismiss();
    		}
    	})
    	.create()
    	.show();
		
	}
}
