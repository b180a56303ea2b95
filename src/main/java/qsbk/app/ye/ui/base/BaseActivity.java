/*
 * Base screen that sets up the window in onCreate: it hides the title, inflates getLayoutId,
 * colors or tints the status bar, and then calls initView before initData. It also registers a
 * push-notice listener, which onDestroy removes. A single Handler on the main thread routes
 * controller results into the overridable getDataSuccessed, getDataFailed and getProgess hooks,
 * and then passes every message to handleOtherThings. handleOtherThings shows forced-logout and
 * daily-item dialogs while the screen is resumed, and forces a stats report when the app looks
 * backgrounded one second after onStop. The progress dialog's show and hide steps are posted to
 * the same handler.
 */
package qsbk.app.ye.ui.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytatro.statsdk.StatSDK;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.BaseController;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.push.PushProcesser;
import qsbk.app.ye.statistics.BaiduStatistics;
import qsbk.app.ye.ui.MainActivity;
import qsbk.app.ye.util.DeviceUtils;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.UiHelper;

public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Private message code for the background check; onStop schedules it and onResume removes it.
	 */
	private static final int APP_RUNNING_IN_BACKGROUND_MONITOR = 654321;

	/**
	 * Consecutive push message codes 11111, 11112 and 11113.
	 */
	protected final int FORCE_LOGOUT = 11111;
	protected final int PUSH = FORCE_LOGOUT + 1;
	protected final int DAILY_VIDEO = PUSH + 1;

	private ProgressDialog mProgressDialog;

	/**
	 * Turns each push notice into a handler message. A daily_article notice that is not a popup,
	 * or that arrives while the app is backgrounded, is still sent with what left at 0.
	 */
	private PushProcesser.INoticeListener mINoticeListener = new PushProcesser.INoticeListener() {
		@Override
		public void onNotice(String ft, String title, int num, JSONObject extra) {
			Message m = mHandler.obtainMessage();
			if ("system_logout".equalsIgnoreCase(ft)){
				m.what = FORCE_LOGOUT;
				m.obj = title;
			} else if ("daily_article".equalsIgnoreCase(ft)) {
				if (extra != null && extra.optBoolean("is_popup", false) && !UiHelper.isBackground(getActivity())) {
					try {
						// The notice title is copied in as "content", one of the three keys the
						// DAILY_VIDEO branch requires.
						extra.put("content", title);
						m.what = DAILY_VIDEO;
						m.obj = extra;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				m.what = PUSH;
				m.arg1 = num;
			}
			mHandler.sendMessage(m);
		}
	};

	/**
	 * Returning false lets the Handler's own handleMessage run too; handleOtherThings sees every
	 * message, including controller results.
	 */
	protected Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case BaseController.MSG_SUCCESSED:
				getDataSuccessed(msg.arg1, msg.obj);
				break;

			case BaseController.MSG_FAILED:
				getDataFailed(msg.arg1, (String) msg.obj);
				// Both failure overloads run, so a subclass may override either; arg2 carries the
				// error code for the three-argument form.
				getDataFailed(msg.arg1, msg.arg2, (String) msg.obj);
				break;
			case BaseController.MSG_PROGRESS_UPDATED:
				getProgess(msg.arg1, msg.arg2);
				break;
			}
			handleOtherThings(msg);
			return false;
		}
	});
	/**
	 * Set in onResume and cleared in onPause; push dialogs are shown only while it is true, and
	 * otherwise the notice is dropped.
	 */
	private volatile boolean isOnResume = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		final Window window = getWindow();
		window.setBackgroundDrawable(null);

		// set status bar color
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				// Called by reflection; any failure is only logged and the default bar color
				// stays.
				Method method = Window.class.getDeclaredMethod("setStatusBarColor", int.class);
				if (method != null) {
					method.setAccessible(true);
					method.invoke(window, getResources().getColor(R.color.white));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (systembarTintEnable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Translucent status with a white tint is applied only on these devices; subclasses
			// opt out by overriding systembarTintEnable.
			if (SystemBarTintManager.sIsMiuiV6 || DeviceUtils.isMeizuMobile()) {
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				SystemBarTintManager tintManager =
						new SystemBarTintManager(this);
				// enable status bar tint
				tintManager.setStatusBarTintEnabled(true);
				tintManager.setStatusBarDarkMode(true, this);
				tintManager.setStatusBarTintResource(R.color.white);
			}
		}
		// initView runs first so that initData can use the views it finds.
		initView();
		initData();
		PushProcesser.getInstance().addListener(mINoticeListener);
	}

	protected boolean systembarTintEnable() {
		return true;
	}

	protected abstract int getLayoutId();

	protected abstract void initView();

	protected abstract void initData();

	/**
	 * Subclasses call this to make an iv_up image finish the screen; layouts without it are
	 * skipped.
	 */
	protected void setUp() {
		ImageView ivUp = (ImageView) findViewById(R.id.iv_up);
		if (ivUp != null) {
			ivUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

		}
	}

	protected void setTitle(String title) {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		if (tvTitle != null) {
			tvTitle.setText(title);
		}
	}

	public FragmentActivity getActivity() {
		return this;
	}

	protected void getDataSuccessed(int what, Object obj) {

	}

	protected void getDataFailed(int what, String message) {

	}

	protected void getDataFailed(int what, int error, String message) {

	}

	protected void getProgess(int progress, int sum) {

	}

	protected void handleOtherThings(Message msg) {
		if (msg.what == APP_RUNNING_IN_BACKGROUND_MONITOR) {
			if (!UiHelper.isFastDoubleClick() && UiHelper.isBackground(getActivity())) {
				StatSDK.forceReport(getActivity());
			}
		} else if (msg.what > BaseController.MSG_PROGRESS_UPDATED) {
			// codes above the request result codes come from push notices
			if (msg.what == FORCE_LOGOUT) {
				// The account is cleared only if still logged in, and the dialog cannot be
				// dismissed by touching outside, so the user must press the button.
				if (isOnResume && PreferenceUtils.instance().isLogin()) {
					PreferenceUtils.instance().clearAccount();
					AlertDialog dialog = new AlertDialog.Builder(this).setMessage((String) msg.obj)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									Intent intent = new Intent(BaseActivity.this, MainActivity.class);
									// CLEAR_TOP brings back an existing MainActivity and removes
									// the activities above it.
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
							}).create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					if (positiveBtn != null) {
						positiveBtn.setFocusable(false);
						positiveBtn.setSelected(false);
					}
				}
			} else if (msg.what == DAILY_VIDEO) {
				if (isOnResume) {
					JSONObject jsonObj = (JSONObject) msg.obj;
					// All three keys must be present; pic_id becomes the Article id passed to the
					// video detail screen.
					if (jsonObj != null && jsonObj.has("content") && jsonObj.has("pic_id") && jsonObj.has("title")) {
						String title = jsonObj.optString("title", "每日精选");
						String content = jsonObj.optString("content", "");
						long videoId = jsonObj.optLong("pic_id", 0);
						final Article article = new Article();
						article.id = videoId;
						AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(content)
								.setPositiveButton("去看看", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.dismiss();
										UiHelper.toVideoDetail(getActivity(), article);
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.dismiss();
									}
								}).create();
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
						Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						if (positiveBtn != null) {
							positiveBtn.setFocusable(false);
							positiveBtn.setSelected(false);
						}
					}
				}
			}
		}
	}

	protected void showSavingDialog(int resourceId) {
		showSavingDialog(getString(resourceId));
	}

	protected void showSavingDialog(String msg) {
		showSavingDialog(msg, true);
	}

	protected void showSavingDialog(final String msg, final boolean canceledTouchOut) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null && !getActivity().isFinishing()) {
					try {
						// The dialog is created once and reused; later calls set the message and
						// show it again only when it is hidden.
						if (mProgressDialog == null) {
							mProgressDialog = ProgressDialog.show(getActivity(), null, msg, true, true);
						}
						if (!mProgressDialog.isShowing()) {
							mProgressDialog.setMessage(msg);
							mProgressDialog.show();
						}
						mProgressDialog.setCanceledOnTouchOutside(canceledTouchOut);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	protected void hideSavingDialog() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Checking the window and isShowing avoids dismissing a dialog that was never
				// shown or is already detached.
				if (mProgressDialog != null && mProgressDialog.getWindow() != null && mProgressDialog.isShowing()) {
					try {
						mProgressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		isOnResume = true;
		BaiduStatistics.activityPageOnResume(this);
		StatSDK.onResume(this);
		mHandler.removeMessages(APP_RUNNING_IN_BACKGROUND_MONITOR);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isOnResume = false;
		BaiduStatistics.acticityPageOnPause(this);
		StatSDK.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mHandler.removeMessages(APP_RUNNING_IN_BACKGROUND_MONITOR);
		// One second later, handleOtherThings checks whether the app is in the background; this
		// screen's onResume cancels the check if it returns first.
		mHandler.sendEmptyMessageDelayed(APP_RUNNING_IN_BACKGROUND_MONITOR, 1000);
	}

	@Override
	public void finish() {
		super.finish();
		// Drops every pending message and posted runnable, including the background check and any
		// queued dialog actions.
		mHandler.removeCallbacksAndMessages(null);
		overridePendingTransition(R.anim.still_when_right, R.anim.roll_left);
	}

	@Override
	protected void onDestroy() {
		// Posted after finish cleared the queue, so the dismiss still runs; the listener is
		// removed so that notices stop reaching a destroyed screen.
		hideSavingDialog();
		PushProcesser.getInstance().releaseListener(mINoticeListener);
		super.onDestroy();
	}
}
