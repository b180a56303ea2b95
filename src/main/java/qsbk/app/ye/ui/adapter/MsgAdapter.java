/*
 * Binds a list of Message objects into notification rows and opens a target screen when a row is
 * tapped. getView reuses a cached ViewHolder, fills the tappable author names, the summary text,
 * thumbnail, time and "+N" badge according to the message type string, and tints read rows.
 * Tapping a row marks its Message as read in place and opens a video detail page or the follow
 * list. Tapping a single name opens that user's page instead of the row's target, through a touch
 * listener that resolves which name span was hit.
 */
package qsbk.app.ye.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.ye.R;
import qsbk.app.ye.YeApplication;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.Message;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.util.DateUtil;
import qsbk.app.ye.util.EmotionUtils;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.UiHelper;
import qsbk.app.ye.util.WindowUtils;

/**
 * List adapter whose rows are inflated from R.layout.item_msg; the Activity is kept only to start
 * the screens that clicks lead to.
 */
public class MsgAdapter extends BaseAdapter {

	/**
	 * Replaced by the constructor's list, so the caller's list is the one read and changed here.
	 */
	private List<Message> mMsgs = new ArrayList<>();
	private Activity mActivity;
	
	public MsgAdapter(Activity act, List<Message> msgs) {
		this.mMsgs = msgs;
		this.mActivity = act;
	}

	@Override
	public int getCount() {
		return mMsgs.size();
	}

	@Override
	public Object getItem(int position) {
		return mMsgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the row position as its id.
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row looks up its child views once and stores them as the tag, and a recycled row
		// reads them back, so every field set below must be reset on each bind.
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(YeApplication.getAppContext()).inflate(R.layout.item_msg, null);
			viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.mPicture = (SimpleDraweeView) convertView.findViewById(R.id.picture);
			viewHolder.mNamesTV = (TextView) convertView.findViewById(R.id.names);
			viewHolder.mContentTV = (TextView) convertView.findViewById(R.id.content);
			viewHolder.mTimeTV = (TextView) convertView.findViewById(R.id.time);
			viewHolder.mNumTV = (TextView) convertView.findViewById(R.id.num);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final Message message = mMsgs.get(position);
		LogUtils.d("MsgAdapter", "read_status:" + message.read_status);
		// Read rows get the slightly grey #fbfbfb background and unread rows pure white.
		if(message.read_status) {
			convertView.setBackgroundColor(Color.parseColor("#fbfbfb"));
		} else {
			convertView.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		
		List<User> users = message.author;
		int userCount = message.author_count;
		int increCount = message.incr_count;
		// Cleared first because the names are built with append and a recycled row still holds the
		// previous names.
		viewHolder.mNamesTV.setText("");
		if (users != null && users.size() > 0) {
			final int COLOR_ITEM_TEXT = Color.parseColor("#585858");
			// Each author becomes a grey, non-underlined clickable span joined by "、", so authors
			// A and B give "A、B" with each name opening its own user page.
			for (final User usr : users) {
				SpannableString spStr = new SpannableString(usr.name);
				spStr.setSpan(new ClickableSpan() {

							@Override
							public void updateDrawState(TextPaint ds) {
								super.updateDrawState(ds);
								ds.setColor(COLOR_ITEM_TEXT);
								ds.setUnderlineText(false);
							}

							@Override
							public void onClick(View widget) {
								UiHelper.toUserPage(mActivity, usr);
							}
						}, 0, usr.name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (TextUtils.isEmpty(viewHolder.mNamesTV.getText())) {
					viewHolder.mNamesTV.append(spStr);
				} else {
					viewHolder.mNamesTV.append("、");
					viewHolder.mNamesTV.append(spStr);
				}
				viewHolder.mNamesTV.setMovementMethod(LinkMovementMethod.getInstance());  
				// Maps the touch point, shifted by padding and scroll, to a character offset and
				// looks for a span there. Over a span, DOWN and UP are consumed and UP fires the
				// span's onClick. Elsewhere it returns false so the touch can reach the row's own
				// click listener.
				viewHolder.mNamesTV.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						TextView widget = (TextView)v;
					    Object text = widget.getText();
					    if (text instanceof Spanned) {
					        Spanned buffer = (Spanned)text;

					        int action = event.getAction();

					        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
					            int x = (int) event.getX();
					            int y = (int) event.getY();

					            x -= widget.getTotalPaddingLeft();
					            y -= widget.getTotalPaddingTop();

					            x += widget.getScrollX();
					            y += widget.getScrollY();

					            Layout layout = widget.getLayout();
					            int line = layout.getLineForVertical(y);
					            int off = layout.getOffsetForHorizontal(line, x);

					            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

					            if (link.length != 0) {
					                if (action == MotionEvent.ACTION_UP) {
					                	link[0].onClick(widget);
					                }					         
					                return true;
					            }
					        }
					        return false;
					    }
					return false;
				}
			});
			}
		}

		// Cleared for the same reason as the names, since the comment_reply branch appends to this
		// view.
		viewHolder.mContentTV.setText("");
		// The rounding params read here are changed per type and set back onto the hierarchy:
		// thumbnails get 4dp corners and followers 40dp ones.
		GenericDraweeHierarchy hierarchy = viewHolder.mPicture.getHierarchy();  
		RoundingParams roundingParams = hierarchy.getRoundingParams();  
		viewHolder.mTimeTV.setText(DateUtil.getTimePostStr(message.created_at));

		if ("article_reply".equalsIgnoreCase(message.type)) {
			viewHolder.mIcon.setImageResource(R.drawable.message_comment);
			viewHolder.mPicture.setImageURI(Uri.parse(message.icon));
			// With author_count 3 the text reads "等3个用户…"; a count of 1 or less shows only the
			// action phrase.
			if(userCount > 1) {
				viewHolder.mContentTV.setText("等" + userCount + "个用户评论了你的视频");
			} else {
				viewHolder.mContentTV.setText("评论了你的视频");
			}			
			// An incr_count of 5 shows "+5", zero hides the badge.
			viewHolder.mNumTV.setText(increCount == 0 ? "" : "+" + increCount);
			roundingParams.setCornersRadius(WindowUtils.dp2Px(4));
			hierarchy.setRoundingParams(roundingParams);
		} else if ("comment_reply".equalsIgnoreCase(message.type)) {
			viewHolder.mIcon.setImageResource(R.drawable.message_reply);
			viewHolder.mPicture.setImageURI(Uri.parse(message.icon));
			// For replies the reply text follows the names and the quoted original text goes in
			// the content line, both passed through EmotionUtils at each view's text size.
			viewHolder.mNamesTV.append(" 回复了你：");
			viewHolder.mNamesTV.append(EmotionUtils.getText(message.reply_content, viewHolder.mNamesTV.getTextSize()));
			viewHolder.mContentTV.append("\"");
			viewHolder.mContentTV.append(EmotionUtils.getText(message.origin_content, viewHolder.mContentTV.getTextSize()));
			viewHolder.mContentTV.append("\"");
			viewHolder.mNumTV.setText("");
			roundingParams.setCornersRadius(WindowUtils.dp2Px(4));
			hierarchy.setRoundingParams(roundingParams);
		} else if ("article_vote".equalsIgnoreCase(message.type)) {
			viewHolder.mIcon.setImageResource(R.drawable.message_like);
			viewHolder.mPicture.setImageURI(Uri.parse(message.icon));
			if(userCount > 1) {
				viewHolder.mContentTV.setText("等" + userCount + "个用户喜欢了你的作品");
			} else {
				viewHolder.mContentTV.setText("喜欢了你的作品");
			}	
			viewHolder.mNumTV.setText(increCount == 0 ? "" : "+" + increCount);
			
			roundingParams.setCornersRadius(WindowUtils.dp2Px(4));
			hierarchy.setRoundingParams(roundingParams);
		} else if ("user_follow".equalsIgnoreCase(message.type)) {
			viewHolder.mIcon.setImageResource(R.drawable.message_fans);
			viewHolder.mPicture.setImageURI(Uri.parse(message.icon));
			if(userCount > 1) {
				viewHolder.mContentTV.setText("等" + userCount + "个用户关注了你");
			} else {
				viewHolder.mContentTV.setText("关注了你");
			}	
			viewHolder.mNumTV.setText(increCount == 0 ? "" : "+" + increCount);
			roundingParams.setCornersRadius(WindowUtils.dp2Px(40));
			hierarchy.setRoundingParams(roundingParams);
		} else if ("system_notice".equalsIgnoreCase(message.type)) {
			viewHolder.mIcon.setImageResource(R.drawable.message_system);
			viewHolder.mPicture.setImageResource(R.drawable.ic_launcher);
			viewHolder.mNamesTV.setText("系统消息：");
			viewHolder.mContentTV.setText(message.origin_content);
			viewHolder.mNumTV.setText("");
		}
		
		// The click changes the shared Message object, so the read background and empty badge
		// appear the next time this row is bound. Comment, reply and like messages open the video
		// by pic_id, follow messages open the current user's follow list, and system notices only
		// get marked read.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				message.incr_count = 0;
				message.read_status = true;
				if ("article_reply".equalsIgnoreCase(message.type) || "comment_reply".equalsIgnoreCase(message.type)
						|| "article_vote".equalsIgnoreCase(message.type)) {
					Article article = new Article();
					article.id = message.pic_id;
					UiHelper.toVideoDetail(mActivity, article);
				} else if ("user_follow".equalsIgnoreCase(message.type)) {
					UiHelper.toFollowedList(mActivity, PreferenceUtils.instance().getUser());
				}
			}
		});
		return convertView;
	}

	/**
	 * Holds a row's child views so getView skips repeated findViewById calls.
	 */
	class ViewHolder {
		public ImageView mIcon;
		public SimpleDraweeView mPicture;
		public TextView mNamesTV;
		public TextView mTimeTV;
		public TextView mNumTV;
		public TextView mContentTV;
	}
}
