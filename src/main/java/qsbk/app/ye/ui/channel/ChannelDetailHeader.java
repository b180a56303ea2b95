/*
 * A RelativeLayout that inflates the channel header layout into itself and fills it from a Channel
 * in setView. That includes a button that either manages the channel or follows and unfollows it.
 * The button's click handler needs a logged-in user and an Activity context. Creators open
 * ChannelAdministrateActivity for result 2000. Other users send a follow or unfollow POST through
 * StatusController, tagged with flag 1 or 0. Replies come back to mHandler, which updates
 * mChannel.relation and restyles the button. setView must run before any button click, since the
 * click path reads mChannel.
 */
package qsbk.app.ye.ui.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.StatusController;
import qsbk.app.ye.model.StatusModel;
import qsbk.app.ye.model.bean.Channel;
import qsbk.app.ye.util.ToastUtil;
import qsbk.app.ye.util.UiHelper;

public class ChannelDetailHeader extends RelativeLayout{
	private Context mContext;
	
	private SimpleDraweeView mAvater;//频道头像
	private TextView mChannelNameTV;//频道名称
	private TextView mChannelCountTV;//频道信息，关注度，文章数
	private TextView mChannelOwnerTV;//频道站长
	private TextView mChannelAmtTV;//频道管理
	private TextView mChannelDescrTV;//频道描述
	
	private Channel mChannel;//频道
	
	private StatusController mController;
	private StatusModel mModel;
	
	public ChannelDetailHeader(Context context) {
		this(context, null);
	}
	
	public ChannelDetailHeader(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ChannelDetailHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initWidget(context);
	}
	
	private void initWidget(Context context) {
		mContext = context;
		
		View view = LayoutInflater.from(context).inflate(R.layout.layout_channel_detail_header, this);
		
		mAvater = (SimpleDraweeView) view.findViewById(R.id.avatar);
		mAvater.setOnClickListener(mOnClickListener);
		
		mChannelNameTV = (TextView) view.findViewById(R.id.channel_name);
		mChannelCountTV = (TextView) view.findViewById(R.id.channel_count);
		mChannelOwnerTV = (TextView) view.findViewById(R.id.channel_owner);
		mChannelOwnerTV.setOnClickListener(mOnClickListener);
		mChannelAmtTV = (TextView) view.findViewById(R.id.channel_administrate);
		mChannelAmtTV.setOnClickListener(mOnClickListener);
		mChannelDescrTV = (TextView) view.findViewById(R.id.channel_description);
	}
	
	/**
	 * 设置频道头信息
	 * @param channel
	 */
	public void setView(Channel channel) {
		// This reference is kept so later clicks and handler replies act on, and update, the same
		// channel.
		mChannel = channel;
		// Any exception from the avatar URI is printed and skipped, so the text fields below are
		// still filled.
		try{
			if(UiHelper.isValidURI(channel.pic_url)) {
				mAvater.setImageURI(Uri.parse(channel.pic_url));
				// The URL is stored as the view's tag for the avatar click handler; the default
				// image sets no tag.
				mAvater.setTag(channel.pic_url);
			}
			else {
				mAvater.setImageURI(Uri.parse(UiHelper.getChannelDefault()));	
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		mChannelNameTV.setText(channel.name);
		mChannelCountTV.setText(String.format(mContext.getResources().getString(R.string.channel_detail_info), channel.follow,channel.count));
		// channel.author must be non-null here.
		mChannelOwnerTV.setText("道主 " + channel.author.name);
		
		// Creator, following and not-following are exclusive states, tested in that order; the
		// handler below repeats the last two styles.
		if(mChannel.isChannelCreator()) {
			mChannelAmtTV.setText("管理频道");
			mChannelAmtTV.setTextColor(Color.parseColor("#ff3246"));
			mChannelAmtTV.setBackgroundResource(R.drawable.channe_administrate);
		}
		else {
			if(channel.isRelation()) {
				mChannelAmtTV.setText("已关注");
				mChannelAmtTV.setTextColor(Color.parseColor("#8a8a8a"));
				mChannelAmtTV.setBackgroundResource(R.drawable.channel_attention);
			}
			else {
				mChannelAmtTV.setText("关注");
				mChannelAmtTV.setTextColor(Color.parseColor("#ff3246"));
				mChannelAmtTV.setBackgroundResource(R.drawable.channe_administrate);
			}
		}
		
		if(TextUtils.isEmpty(channel.description)) {
			mChannelDescrTV.setVisibility(View.GONE);
		}
		else {
			mChannelDescrTV.setVisibility(View.VISIBLE);
			mChannelDescrTV.setText(channel.description);
		}
	}
	
	/**
	 * 获取标题底部位置
	 * @return
	 */
	public int getTitleViewBottom() {
		// Window y of the name's bottom edge. ChannelDetailActivity uses it as the point the title
		// bar's name lines up with; it is only meaningful after layout.
		int[] location = new int[2];
		mChannelNameTV.getLocationInWindow(location);
		
		return location[1] + mChannelNameTV.getHeight();
	}
	
	private OnClickListener mOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.avatar:
				Object obj = v.getTag();
				// Only a String tag, set in setView for a valid URL, opens the large image.
				if(null != obj && obj instanceof String) {
					UiHelper.toViewLargeImage(mContext, obj.toString());
				}
				break;
			case R.id.channel_administrate:
				
				if(!UiHelper.isLogin()) {
					// The cast assumes the view was inflated with an Activity context.
					UiHelper.toLogin((Activity)mContext);
					return ;
				}
				
				// Both the follow and the unfollow request send the channel id as tag_id.
				Pair<String, String> params = new Pair<String, String>("tag_id", "" + mChannel.id);
				if(mChannel.isChannelCreator()) {//管理频道
					Intent intent = new Intent(mContext,ChannelAdministrateActivity.class);
					intent.putExtra("channel", mChannel);
					((Activity)mContext).startActivityForResult(intent, 2000);
				}
				else if(mChannel.isRelation()) {//取消关注
					mModel = new StatusModel("https://app-server.example/api/v1/tag/unfollow");
					mModel.setParams(params);
					mModel.setReqAsPost();
					
					// Flag 0 comes back as msg.arg1 and tells the handler this was an unfollow.
					mController = new StatusController(mHandler, 0, mModel);
					mController.execute();
				}
				else {//关注频道
					mModel = new StatusModel("https://app-server.example/api/v1/tag/follow");
					mModel.setParams(params);
					mModel.setReqAsPost();
					
					// Flag 1 marks a follow.
					mController = new StatusController(mHandler, 1, mModel);
					mController.execute();
				}
				
				break;
			default:
				break;
			}
		}
	};
	
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// what == 1 is handled as success. Any other value is shown as a toast using msg.obj
			// as the text. Returning false lets the Handler's own handleMessage run as well.
			if(msg.what == 1) {
				switch (msg.arg1) {
				case 0:
					mChannel.relation = 0;
					mChannelAmtTV.setText("关注");
					mChannelAmtTV.setTextColor(Color.parseColor("#ff3246"));
					mChannelAmtTV.setBackgroundResource(R.drawable.channe_administrate);
					break;
				case 1:
					mChannel.relation = 1;
					mChannelAmtTV.setText("已关注");
					mChannelAmtTV.setTextColor(Color.parseColor("#8a8a8a"));
					mChannelAmtTV.setBackgroundResource(R.drawable.channel_attention);
					break;
				default:
					break;
				}
			}
			else {
				ToastUtil.Short((String) msg.obj);
			}
			return false;
		}
	});
}
