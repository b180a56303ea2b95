/*
 * Shows a list of comments with avatar, name, text (with emotion icons) and post time. Names are
 * colored by role. The comment owner's id, given to the constructor, takes the first color, the
 * logged-in user the second, and everyone else a default. Replies get a colored "回复 name: " prefix
 * before the content, and tapping an avatar opens that author's page.
 */
package qsbk.app.ye.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.ye.R;
import qsbk.app.ye.model.bean.Comment;
import qsbk.app.ye.util.DateUtil;
import qsbk.app.ye.util.EmotionUtils;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.UiHelper;

/**
 * 评论
 */
public class CommentAdapter extends BaseAdapter {

    private ArrayList<Comment> mComments = new ArrayList<Comment>();
    private Context context;
    /**
     * Id compared in getColor; a match takes priority over the logged-in-user check.
     */
    private long mOwnerId = 0L;

    public CommentAdapter(Context context, long id) {
        this.context = context;
        this.mOwnerId = id;
    }

    /**
     * Replaces the contents of the adapter's own list with the given comments, then refreshes. A
     * null argument throws from addAll.
     */
    public void notifyDataSetChanged(List<Comment> comments) {
        mComments.clear();
        mComments.addAll(comments);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mComments.size();
    }

    @Override
    public Object getItem(int position) {
        return mComments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_comment, null);
            viewHolder.mAvatar = (SimpleDraweeView) convertView.findViewById(R.id.avatar);
            viewHolder.mNameTV = (TextView) convertView.findViewById(R.id.name);
            viewHolder.mCommentTV = (TextView) convertView.findViewById(R.id.comment);
            viewHolder.mTimeTV = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final Comment comment = mComments.get(position);
        String avatarUrl = comment.author.headurl;
        UiHelper.loadAvatar(viewHolder.mAvatar, avatarUrl);
        viewHolder.mNameTV.setText(comment.author.name);
        viewHolder.mNameTV.setTextColor(getColor(comment.author.id));
        //reply span
        viewHolder.mCommentTV.setText("");
        if (comment.reply_to != null && !TextUtils.isEmpty(comment.reply_to.name)) {
            SpannableString spannableString = new SpannableString("回复 " + comment.reply_to.name + ": ");
            // The span skips the three-character prefix "回复 ". For example, the name "Tom" gives
            // "回复 Tom: " and tints characters 3 to 6.
            spannableString.setSpan(new ForegroundColorSpan(getColor(comment.reply_to.id)), 3, 3 + comment.reply_to.name.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            viewHolder.mCommentTV.append(spannableString);
            viewHolder.mCommentTV.append(EmotionUtils.getText(comment.content, viewHolder.mCommentTV.getTextSize()));
        } else {
            viewHolder.mCommentTV.setText(EmotionUtils.getText(comment.content, viewHolder.mCommentTV.getTextSize()));
        }
        viewHolder.mTimeTV.setText(DateUtil.getTimePostStr(comment.created_at));
        viewHolder.mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiHelper.toUserPage(context, comment.author);
            }
        });
        return convertView;
    }

    /**
     * Precedence: the owner id wins even when it is also the logged-in user, and only then is the
     * current user checked.
     */
    private int getColor(long id) {
        int color;
        if (mOwnerId == id) {
            color = Color.parseColor("#ff3246");
        } else {
            if (isSelf(id)) {
                color = Color.parseColor("#569aff");
            } else {
                color = Color.parseColor("#333333");
            }
        }
        return color;
    }

    /**
     * Compares against the user id stored in preferences.
     */
    private boolean isSelf(long id) {
        return PreferenceUtils.instance().getUserId() == id;
    }

    class ViewHolder {
        public SimpleDraweeView mAvatar;
        public TextView mNameTV;
        public TextView mCommentTV;
        public TextView mTimeTV;
    }
}
