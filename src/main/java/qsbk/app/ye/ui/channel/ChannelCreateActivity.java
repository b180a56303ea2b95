/*
 * Creates a new channel from a name, a description and an optional cover, then opens
 * ChannelDetailActivity for it and closes itself. Text watchers cap the name at 20 and the
 * description at 240 trimmed characters, and a name is required before anything is sent. With a
 * cropped cover that has not been uploaded yet, a flag 0 request fetches upload credentials, the
 * file is uploaded, and then ChannelCreateController sends the flag 1 create request. Otherwise
 * only the create request is sent. mCoverPath holds the cropped file and mCoverUrl the uploaded
 * key. The key is cleared whenever a new picture is chosen, so the next create uploads that
 * picture.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.ChannelCreateController;
import qsbk.app.ye.controller.StatusController;
import qsbk.app.ye.model.BaseValueObject;
import qsbk.app.ye.model.ChannelCreateModel;
import qsbk.app.ye.model.StatusModel;
import qsbk.app.ye.model.bean.BaseResponse;
import qsbk.app.ye.model.bean.Channel;
import qsbk.app.ye.model.bean.ChannelCreateResponse;
import qsbk.app.ye.model.bean.ChannelCreateValueObject;
import qsbk.app.ye.network.qiniu.IUploadListener;
import qsbk.app.ye.network.qiniu.NormalUpload;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.util.KeyBoardUtils;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.PictureGetHelper;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.ToastUtil;

public class ChannelCreateActivity extends BaseActivity {

	private static final String TAG = ChannelCreateActivity.class.getSimpleName();
	
	private ImageView mBackIV;
	private TextView mTitleTV;
	private SimpleDraweeView mCoverIV;
	private LinearLayout mNameEditLL;
	private EditText mNameET;
	private TextView mTipsTV;
	private TextView mTextNumTV;
	private EditText mDescrptionET;
	private TextView mWordsNum;
	private TextView mCreateTV;
	/**
	 * Created on the first create attempt and reused on retries. onDestroy releases it.
	 */
	private ChannelCreateController mChannelCreateController;
	/**
	 * The same model object is reused, and setParams overwrites the cover, name and description
	 * before each run.
	 */
	private ChannelCreateModel mChannelCreateModel;
	private PictureGetHelper mPictureGetHelper;
	private String mCoverPath;
	private String mCoverUrl;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_channel_create;
	}

	@Override
	protected void initView() {
		mBackIV = (ImageView)findViewById(R.id.iv_up);
		mTitleTV = (TextView)findViewById(R.id.tv_title);
		mCoverIV = (SimpleDraweeView)findViewById(R.id.cover);
		mNameEditLL = (LinearLayout)findViewById(R.id.ll_name_edit);
		mNameET = (EditText)findViewById(R.id.name);
		mTipsTV = (TextView)findViewById(R.id.tips);
		mTextNumTV = (TextView)findViewById(R.id.text_num);
		mDescrptionET = (EditText)findViewById(R.id.description);
		mWordsNum = (TextView)findViewById(R.id.words_num);
		mCreateTV = (TextView)findViewById(R.id.create);
	}

	@Override
	protected void initData() {
		mBackIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitleTV.setText("创建频道");
		mCoverIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toSelectCover();
			}
		});
		mNameEditLL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the name row hides the tip shown after a -502 failure and toggles the
				// soft keyboard.
				mTipsTV.setVisibility(View.INVISIBLE);
				mNameET.setSelected(true);
				KeyBoardUtils.toggleSoftInput(ChannelCreateActivity.this);
			}
		});
		mNameET.addTextChangedListener(new TextWatcher() {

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
				// Over 20, the trimmed name is cut to its first 20 characters and setText fires
				// this watcher again. For example, 25 characters become 20 and the counter reads
				// "20/20".
				if(len > 20) {
					mNameET.setText(s.toString().trim().substring(0, 20));
				}else {
					mTextNumTV.setText(len + "/20");
				}
			}
		});
		mDescrptionET.addTextChangedListener(new TextWatcher() {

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
				// As with the name, the trimmed text is cut and the watcher runs again to update
				// the counter.
				if(len > 240) {
					mDescrptionET.setText(s.toString().trim().substring(0, 240));
				}else {
					mWordsNum.setText(len + "/240");
				}
			}
		});
		mCreateTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createChannel();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPictureGetHelper = new PictureGetHelper(this, savedInstanceState);
	}
	
	/**
	 * 添加频道封面
	 */
	private void toSelectCover () {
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
	
	private void createChannel() {
		String name = mNameET.getText().toString().trim();
		// A blank or spaces-only name stops here with a toast, before the saving dialog opens.
		if(TextUtils.isEmpty(name)) {
			ToastUtil.Short("请输入频道名...");
		}else{
			showSavingDialog("频道创建中...");
			LogUtils.d(TAG, "mCoverPath:" + mCoverPath + "  mCoverUrl:" + mCoverUrl);
			// The upload runs only when a cropped file exists and no key is stored from an earlier
			// upload. So if an upload succeeded but the create then failed, a retry goes straight
			// to create with the stored key.
			if(!TextUtils.isEmpty(mCoverPath) && TextUtils.isEmpty(mCoverUrl)) {
				uploadCover();
			}else{
				// 封面已上传过时沿用其地址
				createChannel(TextUtils.isEmpty(mCoverUrl) ? "" : mCoverUrl);
			}
		}
	}
	
	private void createChannel(String coverUrl) {
		if(mChannelCreateModel == null) {
			mChannelCreateModel = new ChannelCreateModel();
		}
		// The inputs are read at send time, so edits made while the upload was running are the
		// ones that get created.
		mChannelCreateModel.setParams(coverUrl, mNameET.getText().toString().trim(), mDescrptionET.getText().toString().trim());

		if(mChannelCreateController == null) {
			// Flag 1 and the model are bound once here. Later calls just execute again with the
			// updated params.
			mChannelCreateController = new ChannelCreateController(mHandler, 1, mChannelCreateModel);
		}
		mChannelCreateController.execute();
	}
	
	private void uploadCover() {
		StatusModel statusModel = new StatusModel("http://api.channel-app.example/api/v1/upload/tag");
		statusModel.setReqAsPost();
		// Flag 0 sends the credential reply to case 0 of getDataSuccessed.
		StatusController controller = new StatusController(mHandler, 0, statusModel);
		controller.execute();
	}
	
	@Override
	protected void getDataSuccessed(int flag, Object o) {
		switch(flag) {
		case 0:
			final BaseResponse uploadResponse = ((BaseValueObject)o).response;
			NormalUpload normalUpload = new NormalUpload();
			normalUpload.addUploadListener(new IUploadListener() {
				
				@Override
				public void uploadStat(String tag, boolean success, String err, JSONObject response) {
					if(success) {
						// The upload key, not the listener's tag, is stored as the cover URL, so
						// the create request carries that key.
						mCoverUrl = uploadResponse.key;
						createChannel(mCoverUrl);
					}else{
						// On upload failure mCoverUrl stays empty, so the next create attempt
						// uploads the file again.
						hideSavingDialog();
						ToastUtil.Short("频道创建失败，请稍后重新创建...");
					}
				}
				@Override
				public void uploadProgress(String tag, double percent) {
				}
			});
			Map<String ,String> params = new HashMap<String, String>();
			params.put("user_id", java.lang.Long.toString(PreferenceUtils.instance().getUserId()));
			params.put("token", PreferenceUtils.instance().getToken());
			normalUpload.uploadFile(mCoverPath, uploadResponse.key, uploadResponse.token, params);
			break;
		case 1:
			hideSavingDialog();
			ToastUtil.Short("    恭喜您！\n您的频道已经创建成功！");
			
			// The channel passed to the detail screen takes its id and picture from the server
			// reply, its author from preferences, and its name and description from the inputs.
			ChannelCreateResponse createResponse = ((ChannelCreateValueObject)o).response;
			Channel channel = new Channel();
			channel.id = createResponse.id;
			channel.pic_url = createResponse.pic_url;
			channel.author = PreferenceUtils.instance().getUser();
			channel.name = mNameET.getText().toString().trim();
			channel.description = mDescrptionET.getText().toString().trim();
			Intent intent = new Intent(ChannelCreateActivity.this, ChannelDetailActivity.class);
			intent.putExtra("channel", channel);
			startActivity(intent);
			finish();
			break;
		}
	}

	@Override
	protected void getDataFailed(int flag, int error, String errorString) {
		ToastUtil.Short(errorString);
		hideSavingDialog();
		// Every failure shows a toast and closes the dialog. For error -502, the tips view under
		// the name is also shown until the name row is tapped.
		switch(error) {
		case -502:
			mTipsTV.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
			case 0: // 拍照后裁剪
				mPictureGetHelper.doCropPhotoWithCaptured();// 裁剪
				// The key is cleared as soon as the camera returns, so the next create uploads
				// again. This holds even if the crop is then cancelled and the earlier file stays
				// in mCoverPath.
				mCoverUrl = "";
				break;
			case 1: // 相册选择后裁剪
				if(data != null && data.getData() != null) {
					// The key is cleared only when the gallery returns a URI. An empty result
					// keeps the earlier cover and key.
					mCoverUrl = "";
					mPictureGetHelper.doCropPhoto(data.getData());
				}else{
					ToastUtil.Short("选择的图片为空");
				}
				break;
			case 2: // 裁剪完成
				String coverPath = mPictureGetHelper.savePickedBitmap(data);
				// An empty saved path keeps the previous path and preview.
				if(!TextUtils.isEmpty(coverPath)) {
					mCoverPath =  coverPath;
					mCoverIV.setImageURI(Uri.parse("file://" + mCoverPath));
				}
				break;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The controller exists only if a create was attempted, hence the null check.
		if(mChannelCreateController != null) {
			mChannelCreateController.release();
		}
	}
}
