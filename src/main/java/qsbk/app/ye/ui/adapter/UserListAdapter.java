/*
 * Binds a list of User records to rows that show an avatar, a name, follower and picture counts,
 * and a follow button. When search keys are set, the matching text in each name is tinted and the
 * button is hidden. Tapping the button on an unfollowed user first requires login. It then starts
 * a follow request through a new StatusModel/StatusController pair that reports to the inherited
 * mHandler, and flips the user's is_follow flag at once. The tapped button is held by a soft
 * reference, so getDataFailed can flip the flag back and restore the unfollowed look.
 */
package qsbk.app.ye.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.SoftReference;
import java.util.List;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.StatusController;
import qsbk.app.ye.model.StatusModel;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.util.ToastUtil;
import qsbk.app.ye.util.UiHelper;

public class UserListAdapter extends BaseControllerAdapter {

	private Context context;
	/**
	 * Null means normal list mode; any non-null array switches getView into search mode.
	 */
	private String[] mSearchKeys;

	private StatusModel mStatusModel;
	private StatusController mStatusController;
	private List<User> mItems;

	/**
	 * Last tapped follow button, held softly so a pending request does not keep a recycled row
	 * alive; getDataFailed reads the User back from its tag.
	 */
	private SoftReference<TextView> mRefTextView;

	public UserListAdapter(Context context, List<User> items) {
		this.context = context;
		mItems = items;
		String url = "http://api.app.example/api/v1/tag/follow";
		// Only the first pair; each follow tap releases it and builds a new pair for that user's
		// own URL.
		mStatusModel = new StatusModel(url);
		mStatusController = new StatusController(mHandler, mStatusModel);
	}

	/**
	 * No notify is issued here, so the new keys show only when rows are next rebound; passing null
	 * restores normal mode.
	 */
	public void setSearchKeys(String[] ketArray) {
		mSearchKeys = ketArray;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_user_list, null);
			holder = new ViewHolder(convertView);
		} else {
			// Reused rows already carry their holder, because the ViewHolder constructor stores
			// itself as the row's tag.
			holder = (ViewHolder) convertView.getTag();
		}
		User item = (User) getItem(position);
		String avatarUrl = item.headurl;

		UiHelper.loadAvatar(holder.ivAvatar, avatarUrl);
		if (mSearchKeys == null) {
			holder.tvName.setText(item.name);
			holder.tvFollow.setVisibility(View.VISIBLE);
		} else {
			holder.tvFollow.setVisibility(View.INVISIBLE);
			// highlight the first occurrence of each search key in the name
			SpannableString spanned = new SpannableString(item.name);
			for (int i = 0; i < mSearchKeys.length; i++) {
				// Only the first occurrence of each key is tinted, e.g. name "abab" with key "b"
				// gives one span from 1 to 2; several keys each add their own span.
				if (item.name.contains(mSearchKeys[i]) == true) {
					ForegroundColorSpan colorSpan = new ForegroundColorSpan(
							Color.parseColor("#ff3246"));
					int start = item.name.indexOf(mSearchKeys[i]);
					int end = start + mSearchKeys[i].length();
					spanned.setSpan(colorSpan, start, end,
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			holder.tvName.setText(spanned);
		}

		holder.tvDesc.setText(context.getString(R.string.user_index,
				item.followed_count, item.pic_count));
		// Followed users get no tag and no listener, so their button is inert; unfollowed users
		// carry the User in the tag so the click handler finds the right user even after the row
		// is recycled.
		if (item.isFollow()) {
			setFollow(holder.tvFollow);
		} else {
			holder.tvFollow.setTag(item);
			setUnfollow(holder.tvFollow);
		}
		return convertView;
	}

	private void setFollow(TextView tvFollow) {
		// Visibility is reset here as well, because the click path calls this directly without
		// going through getView.
		tvFollow.setVisibility(mSearchKeys == null ? View.VISIBLE : View.INVISIBLE);
		tvFollow.setText(R.string.user_follow);
		tvFollow.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		tvFollow.setTextColor(context.getResources().getColor(R.color.light_gray));
		tvFollow.setOnClickListener(null);
	}

	private void setUnfollow(TextView tvFollow) {
		tvFollow.setText(R.string.user_unfollow);
		tvFollow.setTextColor(context.getResources().getColor(R.color.red2));
		tvFollow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_relationship_add,
				0, 0, 0);
		tvFollow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (UiHelper.isLogin() == false) {
					UiHelper.toLogin((Activity)context);
					return;
				}
				TextView textView = (TextView) v;
				User user = (User) textView.getTag();
				if (user != null) {
					String url = String.format(
							"http://api.app.example/api/v1/user/%1$s/follow", user.id);
					// The previous request's listener and controller are detached before the new
					// pair is built, so an earlier follow request no longer reports to the
					// handler.
					if (mStatusModel != null) {
						mStatusModel.removeListener();
					}
					if (mStatusController != null) {
						mStatusController.release();
					}
					mStatusModel = new StatusModel(url);
					mStatusController = new StatusController(mHandler, 0,
							mStatusModel);
					mStatusController.execute();
					mRefTextView = new SoftReference<TextView>(textView);

					// Optimistic update: the flag and button change before any reply arrives, and
					// getDataFailed undoes it on failure.
					user.is_follow = !user.is_follow;
					if (user.isFollow()) {
						setFollow(textView);
					} else {
						textView.setTag(user);
						setUnfollow(textView);
					}
				}
			}
		});
	}

	@Override
	protected void getDataSuccessed(int what, Object obj) {
	}

	@Override
	protected void getDataFailed(int what, String message) {
		ToastUtil.Short(message);
		// Reverts only the most recently tapped button, and only if the soft reference has not
		// been cleared.
		if (mRefTextView != null) {
			TextView textView = mRefTextView.get();
			if (textView != null) {
				User user = (User)textView.getTag();
				if (user != null) {
					user.is_follow = !user.is_follow;
				}
				setUnfollow(textView);
			}
		}
	}

	class ViewHolder {
		public SimpleDraweeView ivAvatar;
		public TextView tvName;
		public TextView tvDesc;
		public TextView tvFollow;

		public ViewHolder(View convertView) {
			ivAvatar = (SimpleDraweeView) convertView.findViewById(R.id.iv_avatar);
			tvName = (TextView) convertView.findViewById(R.id.tv_name);
			tvDesc = (TextView) convertView.findViewById(R.id.tv_desc);
			tvFollow = (TextView) convertView.findViewById(R.id.tv_follow);
			convertView.setTag(this);
		}
	}
}
