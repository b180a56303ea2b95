/*
 * Builds the user-center menu from a string array. Positions 0 to 3 pick an icon and a count
 * badge, in array order. The badges for positions 0 and 3 read unread counts from preferences and
 * show only when above zero. After the switch, the badge's horizontal padding is set from the
 * length of its text.
 */
package qsbk.app.ye.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import qsbk.app.ye.R;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.WindowUtils;

/**
 * uc界面
 */
public class DrawerAdapter extends BaseAdapter{

	private Context context;
	private String []items;
	
	public DrawerAdapter(Context context){
		this.context = context;
		// The menu labels come from the uc_items array, and getView ties each position to a fixed
		// icon, so the array order must match the switch below.
		items = context.getResources().getStringArray(R.array.uc_items);
	}
	
	@Override
	public int getCount() {
		// A null array yields an empty list instead of throwing.
		return items != null ? items.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null){
			convertView = View.inflate(context, R.layout.item_uc, null);
		}
		ImageView ivIcon = (ImageView)convertView.findViewById(R.id.iv_icon);
		TextView tvName = (TextView)convertView.findViewById(R.id.tv_name);
        TextView tvCount = (TextView)convertView.findViewById(R.id.tv_count);
		String text = items[position];
		tvName.setText(text);
		switch (position){
		case 0:{
			//通知
			ivIcon.setImageResource(R.drawable.ic_uc_notice);
            tvCount.setVisibility(View.VISIBLE);
			// The unread message count defaults to 0, which hides the badge. The old text is then
			// left in place, but it is not visible.
			int msgCount = PreferenceUtils.instance().getInt("unread_message", 0);
            if (msgCount > 0) {
                tvCount.setText("" + msgCount);
                tvCount.setVisibility(View.VISIBLE);
            } else {
                tvCount.setVisibility(View.INVISIBLE);
            }
            tvCount.setBackgroundResource(R.drawable.ic_uc_new_count);
			break;
        }
		case 1:
            //本地收藏
            ivIcon.setImageResource(R.drawable.ic_uc_local_favorite);
            tvCount.setVisibility(View.INVISIBLE);
            // The text "1" is kept even though the badge is hidden, so resetCountPadding treats it
            // as one character.
            tvCount.setText("1");
            tvCount.setBackgroundResource(R.drawable.ic_uc_old_count);//灰色图型
            break;
		case 2:
		{
            //设置
            ivIcon.setImageResource(R.drawable.ic_uc_setting);
			tvCount.setVisibility(View.INVISIBLE);
            tvCount.setText("");
			break;
        }
        case 3: {
            //意见反馈
            ivIcon.setImageResource(R.drawable.ic_uc_feedback);
            int feedbackCount = PreferenceUtils.instance().getInt("unread_feedback", 0);
            // The text is set even when the count is 0, so a hidden badge reads "0".
            tvCount.setVisibility(feedbackCount > 0 ? View.VISIBLE : View.INVISIBLE);
            tvCount.setBackgroundResource(R.drawable.ic_uc_new_count);
            tvCount.setText(Integer.toString(feedbackCount));
            break;
        }
	}
        // Must run after the switch because it measures the badge text each case just set.
        resetCountPadding(tvCount);
		return convertView;
	}

    /**
     * Wider horizontal padding for multi-digit text: "12" gets dp2Px(8) on each side, while "5" or
     * "" gets dp2Px(3). Top and bottom padding are kept.
     */
    private void resetCountPadding(TextView tvCount) {
        String text = tvCount.getText().toString();
        int top = tvCount.getPaddingTop();
        int bottom = tvCount.getPaddingBottom();
        if (text.length() > 1) {
            int size = WindowUtils.dp2Px(8);
            tvCount.setPadding(size, top, size, bottom);
        } else {
            int size = WindowUtils.dp2Px(3);
            tvCount.setPadding(size, top, size, bottom);
        }
    }

}
