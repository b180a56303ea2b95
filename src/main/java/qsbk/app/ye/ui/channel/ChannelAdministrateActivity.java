/*
 * Edits an existing channel's description and cover, received as the serialized "channel" extra,
 * and hands the updated channel back to the caller with RESULT_OK. A new cover comes through
 * PictureGetHelper: the user picks a picture by camera or gallery, it is cropped, and the crop is
 * saved to a local file whose path is kept in mCoverPath. With a new cover, saving takes three
 * steps: a flag 0 request fetches upload credentials, the file is uploaded, and then the flag 1
 * modify request is sent. Without a new cover, only the modify request is sent. getDataSuccessed
 * and getDataFailed receive both replies, told apart by flag.
 */
package qsbk.app.ye.ui.channel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.StatusController;
import qsbk.app.ye.model.BaseValueObject;
import qsbk.app.ye.model.StatusModel;
import qsbk.app.ye.model.bean.BaseResponse;
import qsbk.app.ye.model.bean.Channel;
import qsbk.app.ye.network.qiniu.IUploadListener;
import qsbk.app.ye.network.qiniu.NormalUpload;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.PictureGetHelper;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.ToastUtil;
import qsbk.app.ye.util.UiHelper;

public class ChannelAdministrateActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = ChannelAdministrateActivity.class.getSimpleName();
	
	private ImageView mBackIV;
	private TextView mTitleTV;
	private TextView mSaveTV;
	private SimpleDraweeView mCoverSDV;
	private TextView mDescriptionET;
	private TextView mWordsTV;
	private Channel mChannel;
	
	private PictureGetHelper mPictureGetHelper;
	private String mCoverUrl;
	private String mCoverPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPictureGetHelper = new PictureGetHelper(this, savedInstanceState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_channel_administrate;
	}

	@Override
	protected void initView() {
		mBackIV = (ImageView)findViewById(R.id.iv_up);
		mBackIV.setOnClickListener(this);
		mTitleTV = (TextView)findViewById(R.id.tv_title);
		mTitleTV.setText("编辑频道");
		mSaveTV = (TextView)findViewById(R.id.tv_action);
		mSaveTV.setVisibility(View.VISIBLE);
		mSaveTV.setText("保存");
		mSaveTV.setOnClickListener(this);
		mCoverSDV = (SimpleDraweeView)findViewById(R.id.cover);
		mCoverSDV.setOnClickListener(this);
		mDescriptionET = (TextView)findViewById(R.id.description);
		mWordsTV = (TextView)findViewById(R.id.words_num);
	}

	@Override
	protected void initData() {
		mChannel = (Channel)getIntent().getSerializableExtra("channel");
		// pic_url seeds mCoverUrl, so saving without picking a new cover sends the existing URL
		// back unchanged. An empty URL shows the default channel picture instead.
		mCoverUrl = mChannel.pic_url;
		if(TextUtils.isEmpty(mCoverUrl)) {
		    mCoverSDV.setImageURI(Uri.parse(UiHelper.getChannelDefault()));
		}else{
		    mCoverSDV.setImageURI(Uri.parse(mCoverUrl));
		}
		mDescriptionET.setText(mChannel.description);
		// The counter counts the trimmed text, so leading and trailing spaces do not count toward
		// the 240 limit.
		mWordsTV.setText(mChannel.description.trim().length() + "/240");
		mDescriptionET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				int len = s.toString().trim().length();
				// Over 240, the trimmed text is cut to its first 240 characters. setText fires
				// this watcher again, and that second pass, now at 240, updates the counter.
				// Pasting 250 characters keeps 240 and shows "240/240".
				if(len > 240) {
					mDescriptionET.setText(s.toString().trim().substring(0, 240));
				}else {
					mWordsTV.setText(len + "/240");
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.cover:
			toSelectCover();
			break;
		case R.id.tv_action:
			modifyChannel();
			break;	
		case R.id.iv_up:
			finish();
			break;	
		}
	}
	
	private void modifyChannel() {
		showSavingDialog("保存中...");
		LogUtils.d(TAG, "mCoverPath:" + mCoverPath + "  mCoverUrl:" + mCoverUrl);
		// An empty mCoverPath means no cropped picture was saved in this session, so the upload
		// step is skipped.
		if(TextUtils.isEmpty(mCoverPath)) {
			modifyChannel("");
		}else{
			uploadCover();
		}
	}
	
	private void modifyChannel(String coverUrl) {
		StatusModel statusModel = new StatusModel("http://api.channel-app.example/api/v1/tag/modify");
		Map<String, String> params = new HashMap<String, String>();
		params.put("tag_id", "" + mChannel.id);
		params.put("description", mDescriptionET.getText().toString().trim());
		// mCoverUrl holds the original pic_url, the URL of a finished upload, or "" once a new
		// picture was cropped.
		params.put("pic_url", mCoverUrl);
		statusModel.setParams(params);
		statusModel.setReqAsPost();
		// Flag 1 routes the reply to the case 1 branch of getDataSuccessed, or to getDataFailed.
		StatusController controller = new StatusController(mHandler, 1, statusModel);
		controller.execute();
	}
	
	private void uploadCover() {
		StatusModel statusModel = new StatusModel("http://api.channel-app.example/api/v1/upload/tag");
		statusModel.setReqAsPost();
		// Flag 0 marks this as the credential request. Its reply drives the file upload in
		// getDataSuccessed.
		StatusController controller = new StatusController(mHandler, 0, statusModel);
		controller.execute();
	}
	
	@Override
	protected void getDataSuccessed(int flag, Object o) {
		switch(flag) {
		case 0:
			// The flag 0 response supplies the key and token for the file upload, and on success
			// the URL the upload returns becomes the cover URL.
			final BaseResponse uploadResponse = ((BaseValueObject)o).response;
			NormalUpload normalUpload = new NormalUpload();
			normalUpload.addUploadListener(new IUploadListener() {
				
				@Override
				public void uploadStat(String tag, boolean success, String err, JSONObject response) {
					if(success) {
						mCoverUrl = tag;
						modifyChannel(mCoverUrl);
					}else{
						// A failed upload skips the modify request entirely, so neither the
						// description nor the cover is sent.
						hideSavingDialog();
						ToastUtil.Short("保存失败，请稍后重新保存...");
					}
				}
				@Override
				public void uploadProgress(String tag, double percent) {
				}
			});
			Map<String ,String> params = new HashMap<String, String>();
			// The user id and token stored in preferences go with the upload as extra parameters.
			params.put("user_id", java.lang.Long.toString(PreferenceUtils.instance().getUserId()));
			params.put("token", PreferenceUtils.instance().getToken());
			normalUpload.uploadFile(mCoverPath, uploadResponse.key, uploadResponse.token, params);
			break;
		case 1:
			hideSavingDialog();
			ToastUtil.Short("资料更新成功！");
			
			// The local copy is updated from the values that were sent, not from the server reply.
			// It is returned under the same "channel" key it arrived with.
			mChannel.pic_url = mCoverUrl;
			mChannel.description = mDescriptionET.getText().toString().trim();
			Intent intent = new Intent();
			intent.putExtra("channel", mChannel);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	@Override
	protected void getDataFailed(int flag, int error, String errorString) {
		// Failures of both the credential request and the modify request land here. The dialog
		// closes but the cropped cover path stays, so tapping save again retries the whole flow.
		ToastUtil.Short(errorString);
		hideSavingDialog();
	}
	
	/**
	 * 添加频道封面
	 */
	private void toSelectCover () {
		// The chosen picture comes back through onActivityResult, where cropping follows.
		new AlertDialog.Builder(this)
		.setItems(new String[]{"拍照", "相册"}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // 拍照
					mPictureGetHelper.getPicFromCapture();
					break;
				case 1: // 相册
					mPictureGetHelper.getPicFromContent();
					break;
				default:
					break;
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored and the previous cover stays. Codes 0 and 1 start a crop;
		// code 2 is the finished crop, and a saved crop clears mCoverUrl.
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
			case 0: // 拍照后裁剪
				mPictureGetHelper.doCropPhotoWithCaptured();// 裁剪
				break;
			case 1: // 相册选择后裁剪
				// A gallery result without a data URI shows a toast and starts no crop.
				if(data != null && data.getData() != null) {
					mPictureGetHelper.doCropPhoto(data.getData());
				}else{
					ToastUtil.Short("选择的图片为空");
				}
				break;
			case 2: // 裁剪完成
				String coverPath = mPictureGetHelper.savePickedBitmap(data);
				// An empty saved path leaves the previous cover, mCoverPath and mCoverUrl as they
				// were.
				if(!TextUtils.isEmpty(coverPath)) {
					mCoverUrl = "";
					mCoverPath =  coverPath;
					mCoverSDV.setImageURI(Uri.parse("file://" + mCoverPath));
				}
				break;
			}
		}
	}
}
