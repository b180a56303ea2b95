/*
 * Shows a chat-style feedback conversation from the feedback library's default conversation, with
 * a fixed prompt row above the stored replies. Typed text, or a gallery image that passes a check
 * and is compressed in the background, is added to the conversation as a user reply, the list is
 * redrawn through mHandler and the conversation is synced. Swipe-to-refresh and the failed-state
 * icon on a row also sync, and replies received from the developer side stop the refresh spinner
 * and redraw the list. Views are bound in initView and the conversation in initData, so the
 * adapter and sync need initData to have run first.
 */
package qsbk.app.ye.ui.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.image.a;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.util.c;

import java.util.List;
import java.util.UUID;

import qsbk.app.ye.R;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.util.DateUtil;
import qsbk.app.ye.util.PictureGetHelper;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.ToastUtil;
import qsbk.app.ye.util.UiHelper;

public class CustomFeedbackActivity extends BaseActivity {

	private static final String TAG = CustomFeedbackActivity.class.getName();
	private Context mContext;
	private ListView mListView;
	private Conversation mComversation;
	private ImageView imageBtn;
	private Button sendBtn;
	private EditText inputEdit;
	private ReplyAdapter adapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private FeedbackAgent mAgent;
	/**
	 * Any message, whatever its content, redraws the list and 50 ms later selects the last row so
	 * the newest reply is in view.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mListView.setSelection(adapter.getCount() - 1);
				}
			}, 50);
		}
	};

	protected PictureGetHelper headerHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		headerHelper = new PictureGetHelper(this, savedInstanceState);

	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_custom_feedback;
	}

	@Override
	protected void initView() {

		mListView = (ListView) findViewById(R.id.fb_reply_list);
		imageBtn = (ImageView) findViewById(R.id.fb_send_image);
		sendBtn = (Button) findViewById(R.id.fb_send_btn);
		inputEdit = (EditText) findViewById(R.id.fb_send_content);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.fb_reply_refresh);

		imageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 1 is the case handled in onActivityResult.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				((Activity) mContext).startActivityForResult(intent, 1);
			}
		});

		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = inputEdit.getText().toString();
				// The field is cleared even when empty; only non-empty text becomes a reply.
				inputEdit.getEditableText().clear();
				if (!TextUtils.isEmpty(content)) {
					mComversation.addUserReply(content);
					// Redraw before syncing so the new reply appears at once, ahead of the server
					// round trip.
					mHandler.sendMessage(new Message());
					sync();
				}
			}
		});

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				sync();
			}
		});

	}

	@Override
	protected void initData() {

		setUp();
		setTitle(getString(R.string.user_feedback));
		mAgent = new FeedbackAgent(this);
		mComversation = new FeedbackAgent(this).getDefaultConversation();
		adapter = new ReplyAdapter();

		mListView.setAdapter(adapter);
		// Fetches the conversation's replies as soon as the screen opens.
		sync();

	}

	private void sync() {
		// Only received developer replies trigger a redraw here; the adapter is also notified
		// right after sync starts, before any reply comes back.
		mComversation.sync(new SyncListener() {

			@Override
			public void onSendUserReply(List<Reply> replyList) {
			}

			@Override
			public void onReceiveDevReply(List<Reply> replyList) {
				mSwipeRefreshLayout.setRefreshing(false);
				mHandler.sendMessage(new Message());

				if (replyList != null && replyList.size() < 1) {

				}
			}
		});
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results return before super.onActivityResult is called.
		if (resultCode != RESULT_OK) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (data == null || data.getData() == null) {
				ToastUtil.Short("选择的图片为空");
			} else if (FeedbackImageHelper.a(mContext, data.getData())) {
				FeedbackImageHelper.compressInBackground(mContext, data.getData(), "R" + UUID.randomUUID().toString(),
						new Handler() {

							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
								sendMsgToDev((String) msg.obj, "image_reply");
							}
						});
			}
			break;
		default:
			break;
		}

	}

	protected void sendMsgToDev(String content, String contentType) {

		// The image reply is added with an empty text and the compressed image's string, then
		// shown and synced like a text reply.
		mComversation.addUserReply("", content, "image_reply", -1);
		mHandler.sendMessage(new Message());
		sync();
	}

	class ReplyAdapter extends BaseAdapter {

		private final int VIEW_TYPE_COUNT = 2;
		private final int VIEW_TYPE_USER = 0;
		private final int VIEW_TYPE_DEV = 1;

		@Override
		public int getCount() {

			// One extra row for the prompt at position 0, so 3 replies give 4 rows.
			return mComversation.getReplyList().size() + 1;
		}

		@Override
		public Object getItem(int position) {
			Reply item = null;
			// The prompt row is built fresh each call as a developer reply, dated to the first
			// reply, or to now when none exist.
			if (position == 0) {
				long date = System.currentTimeMillis();
				if (getCount() > 1) {
					date = mComversation.getReplyList().get(0).created_at;
				}
				item = new Reply(getString(R.string.fb_prompt), "", "dev_reply", date);
			} else {
				item = mComversation.getReplyList().get(position - 1);
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			// Row 0 is always the developer type; other rows follow their reply's type, matching
			// the split used when inflating layouts in getView.
			return position == 0 || "dev_reply".equals(mComversation.getReplyList().get(position - 1).type) ? VIEW_TYPE_DEV
					: VIEW_TYPE_USER;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Reply reply = (Reply) getItem(position);
			ViewHolder holder;
			// The layout is chosen only on inflation; reuse is correct because getItemViewType
			// separates the same two kinds.
			if (convertView == null) {
				if ("dev_reply".equals(reply.type)) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.custom_fb_dev_reply, null);
				} else {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.custom_fb_user_reply, null);
				}
				holder = new ViewHolder();
				holder.replyAvatar = (SimpleDraweeView) convertView.findViewById(R.id.user_portrait);
				holder.replyContent = (TextView) convertView.findViewById(R.id.fb_reply_content);
				holder.replyImage = (ImageView) convertView.findViewById(R.id.fb_reply_image);
				holder.replyProgressBar = (ProgressBar) convertView.findViewById(R.id.fb_reply_progressBar);
				holder.replyStateFailed = (ImageView) convertView.findViewById(R.id.fb_reply_state_failed);
				holder.replyDate = (TextView) convertView.findViewById(R.id.fb_reply_date);

				convertView.setTag(holder);
			} else {
				holder = ((ViewHolder) convertView.getTag());
			}
			holder.replyContent.setText(reply.content);
			// Both views are hidden first because recycled rows keep the visibility of the reply
			// they last showed.
			holder.replyContent.setVisibility(View.GONE);
			holder.replyImage.setVisibility(View.GONE);
			if ("text_reply".equals(reply.content_type)) {
				holder.replyContent.setVisibility(View.VISIBLE);
			} else if ("image_reply".equals(reply.content_type)) {
				holder.replyImage.setVisibility(View.VISIBLE);
				a.a().a(c.b(mContext, reply.reply_id), holder.replyImage,
						getPhotoSize(mContext));
			} else if ("audio_reply".equals(reply.content_type)) {
				holder.replyContent.setVisibility(View.VISIBLE);
				holder.replyContent.setText("暂不支持此格式");
			}
			if (!"dev_reply".equals(reply.type)) {
				User user = PreferenceUtils.instance().getUser();
				if (user != null) {
					String avatar = user.headurl;
					UiHelper.loadAvatar(holder.replyAvatar, avatar);
				} else {
					holder.replyAvatar.setImageURI(Uri.parse(UiHelper.getAvatarDefault()));
				}

				// Sending and failed states are shown only on the user's own replies.
				if ("not_sent".equals(reply.status)) {
					holder.replyStateFailed.setVisibility(View.VISIBLE);
				} else {
					holder.replyStateFailed.setVisibility(View.GONE);
				}

				if ("sending".equals(reply.status)) {
					holder.replyProgressBar.setVisibility(View.VISIBLE);
				} else {
					holder.replyProgressBar.setVisibility(View.GONE);
				}
			} else {
				holder.replyAvatar.setImageURI(Uri.parse(UiHelper.getOfficalDefault()));
			}
			// Tapping the failed icon syncs the whole conversation again.
			holder.replyStateFailed.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sync();
				}
			});

			// Row 0 always shows its date; row 1 never does, and later rows show it only when more
			// than 100000 ms passed since the reply above, e.g. 150000 ms apart shows, 60000 ms
			// does not.
			holder.replyDate.setVisibility(View.GONE);
			if (position == 0) {
				holder.replyDate.setText(DateUtil.getDiffDateInfo(mContext, reply.created_at, 0));
				holder.replyDate.setVisibility(View.VISIBLE);
			} else if (position > 1 && position - 1 < mComversation.getReplyList().size()) {
				// the reply shown just above this one sits at list index position - 2
				Reply preReply = mComversation.getReplyList().get(position - 2);
				if (reply.created_at - preReply.created_at > 100000) {
					holder.replyDate.setText(DateUtil.getDiffDateInfo(mContext, reply.created_at, 0));
					holder.replyDate.setVisibility(View.VISIBLE);
				}
			}

			return convertView;
		}

		private int getPhotoSize(Context context) {
			// Returns the shorter screen side, e.g. 1080 for a 1080 x 1920 display.
			DisplayMetrics outMetrics = new DisplayMetrics();
			WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			manager.getDefaultDisplay().getMetrics(outMetrics);
			return (outMetrics.widthPixels > outMetrics.heightPixels) ? outMetrics.heightPixels
					: outMetrics.widthPixels;
		}

		class ViewHolder {
			public SimpleDraweeView replyAvatar;
			TextView replyContent;
			public ImageView replyImage;
			ProgressBar replyProgressBar;
			ImageView replyStateFailed;
			TextView replyDate;
		}

	}

}
