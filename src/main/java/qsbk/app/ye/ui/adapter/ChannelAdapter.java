/*
 * Binds a list of channels, each row with an avatar, a name and an optional type badge. The name's
 * search-key matches are tinted. A row can also show up to three square video previews, and each
 * preview opens a video detail page. Whether a row ends in a narrow or wide divider depends on
 * whether this row and the next both have previews. A follow click sends the channel id through
 * StatusController. The result comes back through the inherited mHandler to getDataSuccessed or
 * getDataFailed, which stop the animated dots and switch the button text. The two soft references
 * hold the button and dots from the most recent click.
 */
package qsbk.app.ye.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.SoftReference;
import java.util.List;

import net.frakbot.jumpingbeans.JumpingBeans;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.StatusController;
import qsbk.app.ye.model.StatusModel;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.Channel;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.ToastUtil;
import qsbk.app.ye.util.UiHelper;
import qsbk.app.ye.util.WindowUtils;

/**
 * 全部专辑
 */
public class ChannelAdapter extends BaseControllerAdapter {

    private static final String TAG = ChannelAdapter.class.getSimpleName();

    private Context context;
    private List<Channel> mItems;
    /**
     * Static, so every instance shares one preview size, and each new adapter overwrites it.
     */
    private static int itemWidth;
    private StatusController mStatusController;
    private StatusModel mStatusModel;

    private String[] mSearchKeys; // 搜索关键字

    public ChannelAdapter(Context context, List<Channel> items) {
        this.context = context;
        this.mItems = items;
        // Three square previews fill the screen width after three 10dp gaps. For example, with a
        // 1080px width and dp2Px(10) returning 30, each side is (1080-90)/3 = 330px.
        itemWidth = (WindowUtils.getScreenWidth() - WindowUtils.dp2Px(10) * 3) / 3;//三张图和两个分隔线

        mStatusModel = new StatusModel("http://video.example/api/v1/tag/follow");
        // The controller reports back through mHandler, so results arrive in the overridden
        // getDataSuccessed/getDataFailed below.
        mStatusController = new StatusController(mHandler, mStatusModel);
    }

    public void setSearchKeys(String[] keys) {
        mSearchKeys = keys;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_channel, null);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Channel channel = (Channel) getItem(position);

        if (UiHelper.isValidURI(channel.pic_url))
            holder.ivAvatar.setImageURI(Uri.parse(channel.pic_url));

        // A null key array means plain text, while a non-null array, even an empty one, takes the
        // span path.
        if (mSearchKeys == null) {
            holder.tvName.setText(channel.name);
        } else {
            SpannableString text = new SpannableString(channel.name);
            for (int i = 0; i < mSearchKeys.length; i++) {
                LogUtils.d(TAG, mSearchKeys[i]);
                if (channel.name.contains(mSearchKeys[i])) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#ff3246"));
                    // indexOf tints only the first match of each key. For example, the key "cat"
                    // in "funny cats" gives index 6 and a span from 6 to 9.
                    int index = channel.name.indexOf(mSearchKeys[i]);
                    text.setSpan(colorSpan, index, mSearchKeys[i].length() + index, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
            holder.tvName.setText(text);
        }
        // Badge values 1, 2 and 3 set their own text, background and color. Value 0 and any
        // unknown value hide the badge.
        switch (channel.tag_type) {
            case 0:
                holder.tvType.setVisibility(View.GONE);
                break;

            case 1:// 官方
                holder.tvType.setVisibility(View.VISIBLE);
                holder.tvType.setText(R.string.channel_type_official);
                holder.tvType.setBackgroundResource(R.drawable.ic_tag_official);
                holder.tvType.setTextColor(context.getResources().getColor(R.color.blue));
                break;

            case 2:// 新晋
                holder.tvType.setVisibility(View.VISIBLE);
                holder.tvType.setText(R.string.channel_type_new);
                holder.tvType.setBackgroundResource(R.drawable.ic_tag_new);
                holder.tvType.setTextColor(context.getResources().getColor(R.color.green));
                break;
            case 3:
                //热门
                holder.tvType.setVisibility(View.VISIBLE);
                holder.tvType.setText(R.string.channel_type_hot);
                holder.tvType.setBackgroundResource(R.drawable.ic_channel_hot);
                holder.tvType.setTextColor(context.getResources().getColor(R.color.light_red));
                break;
            default:
                holder.tvType.setVisibility(View.GONE);
                break;
        }
        holder.tvDesc.setText(context.getString(R.string.channel_index, channel.follow, channel.count));
        // The follow button is hidden on every bind, whatever the follow state.
        holder.tvFollow.setVisibility(View.GONE);
        boolean hasTagVideos = channel.hasTagVideos();
        if (hasTagVideos) {
            holder.llChannelVideos.setVisibility(View.VISIBLE);
            loadPreviewColorImage(holder.ivVideo1, channel.pic_list, 0);
            loadPreviewColorImage(holder.ivVideo2, channel.pic_list, 1);
            loadPreviewColorImage(holder.ivVideo3, channel.pic_list, 2);
        } else {
            holder.llChannelVideos.setVisibility(View.GONE);
        }
        //下一个item也有视频则显示line
        boolean hasNext = (position + 1 < getCount());
        boolean hasNextTagVideos = false;
        if (hasNext) {
            Channel nextTag = (Channel) getItem(position + 1);
            hasNextTagVideos = nextTag.hasTagVideos();
        }
        if ((hasTagVideos && hasNextTagVideos)//自身有视频,下一个item也有视频
                || (!hasTagVideos && !hasNextTagVideos)) {// 都没有视频
            holder.line.setVisibility(View.VISIBLE);
            holder.lineWide.setVisibility(View.GONE);
        } else {
            holder.line.setVisibility(View.GONE);
            holder.lineWide.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Followed state: the click listener is cleared so the request cannot be sent again from this
     * button.
     */
    private void setFollow(TextView tvFollow) {
        tvFollow.setVisibility(View.VISIBLE);
        tvFollow.setText(R.string.channel_follow);
        tvFollow.setTextColor(context.getResources().getColor(R.color.light_gray));
        tvFollow.setOnClickListener(null);
    }

    private void setUnfollow(TextView tvFollow) {
        //未关注
        tvFollow.setText(R.string.channel_unfollow);
        tvFollow.setTextColor(context.getResources().getColor(R.color.red2));
        // The click reads the Channel from the view's tag and does nothing when the tag is null.
        // It shows the following text, puts tag_id into the model, runs the controller, then
        // starts the dots that the handler hooks stop later.
        tvFollow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v;
                Channel channel = (Channel) textView.getTag();
                if (channel != null) {
                    textView.setText(R.string.channel_following);
                    String channelId = Long.toString(channel.id);
                    mStatusModel.setParams(new Pair<String, String>("tag_id", channelId));
                    mStatusController.execute();
                    startJumpingBeans(textView);
                }
            }
        });
    }

    /**
     * 加载预览图
     */
    private void loadPreviewColorImage(SimpleDraweeView image, List<Article> list, final int position) {
        String previewColor = null;
        String imageUrl = null;
        // The slot is empty (null article) when the list is null or has no element at this index.
        // Empty slots still get a placeholder color and a grey image.
        final Article article = list != null && position < list.size() ? list.get(position) : null;
        if (article != null) {
            previewColor = article.getPreviewColor();
            imageUrl = article.pic_url;
        }
        loadPreviewColorImage(image, previewColor, imageUrl);
        // The listener captures this slot's article, which may be null, and passes it as is to the
        // detail page.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiHelper.toVideoDetail(context, article);
            }
        });
    }

    private void loadPreviewColorImage(SimpleDraweeView image, String previewColor, String imageUrl) {
        int color = 0;
        if (!TextUtils.isEmpty(previewColor)) {
            // previewColor is parsed as hex digits without a leading '#'. Color.parseColor throws
            // IllegalArgumentException on a malformed value.
            color = Color.parseColor("#" + previewColor);
        } else {
            // 生成随机颜色
            int red = Double.valueOf(Math.random() * 128.0).intValue() + 128;
            int green = Double.valueOf(Math.random() * 128.0).intValue() + 128;
            int blue = Double.valueOf(Math.random() * 128.0).intValue() + 128;
            color = Color.rgb(red, green, blue);
        }
        Drawable drawable = new ColorDrawable(color);
        // A new hierarchy is built on every bind so a recycled view gets this item's placeholder
        // color and a 300ms fade.
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources()).setFadeDuration(300).setPlaceholderImage(drawable).build();
        image.setHierarchy(hierarchy);

        //load url
        if (UiHelper.isValidURI(imageUrl)) {
            image.setImageURI(Uri.parse(imageUrl));
        } else {
            // 使用灰色
            image.setImageResource(R.color.light_gray);
        }
        // Every preview is forced square at itemWidth, whichever branch loaded it.
        updateViewLayoutParams(image);
    }

    private static void updateViewLayoutParams(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // A view with no params yet gets LinearLayout params, matching the LinearLayout that holds
        // the previews.
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(itemWidth, itemWidth);
        }
        if (layoutParams.height != itemWidth || layoutParams.width != itemWidth) {
            layoutParams.width = itemWidth;
            layoutParams.height = itemWidth;
        }
        view.setLayoutParams(layoutParams);
    }

    class ViewHolder {
        public SimpleDraweeView ivAvatar;
        public TextView tvName;
        public TextView tvType;
        public TextView tvDesc;
        public TextView tvFollow;
        public LinearLayout llChannelVideos;
        public SimpleDraweeView ivVideo1;
        public SimpleDraweeView ivVideo2;
        public SimpleDraweeView ivVideo3;
        // 窄分割线
        public View line;
        // 宽分割线
        public View lineWide;

        public ViewHolder(View convertView) {
            this.ivAvatar = (SimpleDraweeView) convertView.findViewById(R.id.iv_avatar);
            this.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            this.tvType = (TextView) convertView.findViewById(R.id.tv_type);
            this.tvDesc = (TextView) convertView.findViewById(R.id.tv_desc);
            this.tvFollow = (TextView) convertView.findViewById(R.id.tv_follow);
            this.llChannelVideos = (LinearLayout) convertView.findViewById(R.id.ll_channel_videos);
            this.ivVideo1 = (SimpleDraweeView) convertView.findViewById(R.id.iv_video_1);
            this.ivVideo2 = (SimpleDraweeView) convertView.findViewById(R.id.iv_video_2);
            this.ivVideo3 = (SimpleDraweeView) convertView.findViewById(R.id.iv_video_3);
            line = convertView.findViewById(R.id.line);
            lineWide = convertView.findViewById(R.id.line_wide);

            // The holder is stored as the view's tag so getView can reuse it when the row is
            // recycled.
            convertView.setTag(this);
        }
    }

    /************************* controller --> view *************************/
    @Override
    protected void getDataSuccessed(int flag, Object object) {
        stopJumpingBeans();
        if (mRefJumpingTextView != null && mRefJumpingTextView.get() != null) {
            setFollow(mRefJumpingTextView.get());
        }
    }

    @Override
    protected void getDataFailed(int flag, String errMsg) {
        // Failure: show the error, stop the dots, and restore the unfollowed state with a live
        // click listener so the user can retry.
        ToastUtil.Short(errMsg);
        stopJumpingBeans();
        if (mRefJumpingTextView != null && mRefJumpingTextView.get() != null) {
            setUnfollow(mRefJumpingTextView.get());
        }
    }

    /**
     * Only the most recent click is tracked: each new click replaces both references. The soft
     * references let the GC drop them, and both hooks check for a cleared reference.
     */
    private SoftReference<JumpingBeans> mRefJumpingBeans = null;
    private SoftReference<TextView> mRefJumpingTextView = null;

    private void startJumpingBeans(TextView textView) {
        // appendJumpingDots adds animated dots to the button's current text, which was just set to
        // the following string.
        JumpingBeans jumpingBeans = new JumpingBeans.Builder().appendJumpingDots(textView).build();

        mRefJumpingBeans = new SoftReference<JumpingBeans>(jumpingBeans);
        mRefJumpingTextView = new SoftReference<TextView>(textView);
    }

    private void stopJumpingBeans() {
        if (mRefJumpingBeans != null && mRefJumpingBeans.get() != null) {
            JumpingBeans jumpingBeans = mRefJumpingBeans.get();
            jumpingBeans.stopJumping();
        }
    }
}
