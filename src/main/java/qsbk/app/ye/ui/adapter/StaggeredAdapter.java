/*
 * Binds Article objects into cells of a staggered grid, each with an image whose height follows
 * the article's ratio, optional text, and a footer that depends on the tab string. getView calls
 * setContent, whose boolean result tells loadPreviewColorImage whether the image should round all
 * four corners or only the top two. The image shows a preview color, given or random, until the
 * thumbnail loads. Tapping a cell logs statistics events and opens the video detail screen.
 */
package qsbk.app.ye.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.cytatro.statsdk.StatSDK;

import java.util.List;

import qsbk.app.ye.R;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.ui.MainActivity;
import qsbk.app.ye.ui.widget.grid.util.DynamicHeightDraweeView;
import qsbk.app.ye.util.DateUtil;
import qsbk.app.ye.util.UiHelper;
import qsbk.app.ye.util.WindowUtils;

/**
 * Subclasses can change the row layout through getLayoutId and the cell contents through
 * setContent.
 */
public class StaggeredAdapter extends BaseAdapter {

    protected Context mContext;
    private List<Article> mInfos;
    /**
     * Picks the footer variant in setContent: "nearby", "follow" or any other value.
     */
    private String mTab;
    /**
     * A single builder reused for every bind: loadPreviewColorImage overwrites its rounding and
     * placeholder before each build.
     */
    private GenericDraweeHierarchyBuilder builder;
    private RoundingParams topRoundingParams;
    /**
     * Top-only and four-corner params, both painting the corners with the bg_content color so they
     * look rounded against that background.
     */
    private RoundingParams fourRoundingParams;

    private Drawable overlayDrawable;
    private int overlayColor;

    /**
     * Static, so every new instance sets these pixel sizes again for all instances.
     */
    private static float corner;
    private static int itemSpace;
    private static int itemContentMargin;
    private static int itemTopMargin;

    public StaggeredAdapter(Context context, String tab, List<Article> items) {
    	this.mContext = context;
    	this.mTab = tab;
        this.mInfos = items;

        itemSpace = WindowUtils.dp2Px(10);
        itemContentMargin = WindowUtils.dp2Px(8);
        itemTopMargin = WindowUtils.dp2Px(4);
        corner = context.getResources().getDimension(R.dimen.corner);
        overlayDrawable = new ColorDrawable(Color.TRANSPARENT);
        overlayColor = mContext.getResources().getColor(R.color.bg_content);

        builder = new GenericDraweeHierarchyBuilder(mContext.getResources());
        builder.setFadeDuration(300).setOverlay(overlayDrawable).setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        topRoundingParams = RoundingParams.fromCornersRadii(corner, corner, 0, 0);
        topRoundingParams.setOverlayColor(overlayColor);
        fourRoundingParams = RoundingParams.fromCornersRadii(corner, corner, corner, corner);
        fourRoundingParams.setOverlayColor(overlayColor);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
    	final Article article = mInfos.get(position);
    	ViewHolder holder;
        if(convertView==null) {
        	convertView = View.inflate(mContext, getLayoutId(), null);
        	holder = new ViewHolder(convertView);
        }else {
        	holder = (ViewHolder)convertView.getTag();
        }
        
        // The height ratio is set before binding so the cell's height follows the article's shape.
        holder.ivImage.setHeightRatio(article.getRatio());
        boolean isImageBottomRoundCorner = setContent(holder, article);
        loadPreviewColorImage(holder.ivImage, article.getPreviewColor(), article, isImageBottomRoundCorner);
        
        convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toVideoDetail(article, position);
			}
		});
        return convertView;
    }

    protected boolean setContent(ViewHolder holder, Article article) {
        // Shows or hides the text and sets footer margins and visibility for the tab. Returns true
        // only when nothing is shown under the image, so the image can round its bottom corners
        // too.
        boolean hasContent = article.hasContent();
        holder.tvContent.setVisibility(hasContent ? View.VISIBLE : View.GONE);
        holder.tvContent.setText(article.getContent());

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.llMore.getLayoutParams();
        // With text present the footer sits directly under it; without text it gets a 4dp gap from
        // the image.
        if (hasContent) {
            params.topMargin = 0;
        } else {
            params.topMargin = itemTopMargin;
        }
        holder.llMore.setLayoutParams(params);

        boolean isImageBottomRoundCorner = false;
        // The nearby footer shows only the distance and is always visible, so the result stays
        // false here.
        if("nearby".equals(mTab)) {
            holder.llMore.setVisibility(View.VISIBLE);
            holder.tvVoteCount.setVisibility(View.GONE);
            holder.tvCommentCount.setVisibility(View.GONE);
            holder.tvDistance.setVisibility(View.VISIBLE);
            holder.tvDistance.setText(article.getDistance());
            holder.line.setVisibility(View.GONE);
            holder.llUser.setVisibility(View.GONE);
        } else if("follow".equals(mTab)) {
            boolean hasVoteCount = article.hasVoteCount();
            boolean hasCommentCount = article.hasCommentCount();
            // An article with no text, no votes and no comments leaves the image at the bottom of
            // the cell, hence bottom rounding and no divider line.
            if (!hasContent && !hasVoteCount && !hasCommentCount) {
                isImageBottomRoundCorner = true;
            }

            holder.llMore.setVisibility((hasVoteCount || hasCommentCount) ? View.VISIBLE : View.GONE);
            holder.tvVoteCount.setVisibility(hasVoteCount ? View.VISIBLE : View.GONE);
            // A filled like icon marks articles the user has voted on.
            holder.tvVoteCount.setCompoundDrawablesWithIntrinsicBounds(article.voted ? R.drawable.ic_like_pressed :
                    R.drawable.ic_like_normal, 0, 0, 0);
            holder.tvVoteCount.setText(article.getVoteCount());
            holder.tvCommentCount.setVisibility(hasCommentCount ? View.VISIBLE : View.GONE);
            holder.tvCommentCount.setText(article.getCommentCount());
            holder.tvDistance.setVisibility(View.GONE);
            holder.line.setVisibility(isImageBottomRoundCorner ? View.GONE : View.VISIBLE);
            holder.llUser.setVisibility(View.VISIBLE);
            
            // Only this tab shows the author row with avatar, name and post time.
            User user = article.author;
            String avatarUrl = user.headurl;
            UiHelper.loadAvatar(holder.ivAvatar, avatarUrl);

            holder.tvName.setText(user.name);
            holder.tvTime.setText(DateUtil.getTimePostStr(article.created_at));

        } else {
            boolean hasVoteCount = article.hasVoteCount();
            boolean hasCommentCount = article.hasCommentCount();
            if (!hasContent && !hasVoteCount && !hasCommentCount) {
                isImageBottomRoundCorner = true;
            }

            holder.llMore.setVisibility((hasVoteCount || hasCommentCount) ? View.VISIBLE : View.GONE);
            holder.tvVoteCount.setVisibility(hasVoteCount ? View.VISIBLE : View.GONE);
            holder.tvVoteCount.setCompoundDrawablesWithIntrinsicBounds(article.voted ? R.drawable.ic_like_pressed :
                    R.drawable.ic_like_normal, 0, 0, 0);
            holder.tvVoteCount.setText(article.getVoteCount());
            holder.tvCommentCount.setVisibility(hasCommentCount ? View.VISIBLE : View.GONE);
            holder.tvCommentCount.setText(article.getCommentCount());
            holder.line.setVisibility(View.GONE);
            holder.llUser.setVisibility(View.GONE);
            holder.tvDistance.setVisibility(View.GONE);
        }

        // Run after the tab branch because it reads the footer's final visibility: 8dp above a
        // visible footer, 10dp when the text is the last item.
        params = (LinearLayout.LayoutParams) holder.tvContent.getLayoutParams();
        if (holder.llMore.getVisibility() == View.VISIBLE) {
            params.bottomMargin = itemContentMargin;
        } else {
            params.bottomMargin = itemSpace;
        }
        holder.tvContent.setLayoutParams(params);

        return isImageBottomRoundCorner;
    }

    protected int getLayoutId() {
        return R.layout.item_article;
    }

    @SuppressWarnings("deprecation")
	private void loadPreviewColorImage(SimpleDraweeView image, String previewColor, final Article article, boolean isImageBottomRoundCorner) {
        int color;
        if(!TextUtils.isEmpty(previewColor)) {
            // The preview color is stored without "#", so "a0b0c0" parses as #a0b0c0; a malformed
            // value makes Color.parseColor throw IllegalArgumentException.
            color = Color.parseColor("#" + previewColor);
        } else {
            // Each channel falls in 128..255, giving a light random placeholder.
            color = Color.rgb(128 + Double.valueOf(Math.random() * 128).intValue(),
                    128 +  Double.valueOf(Math.random() * 128).intValue(),
                    128 +  Double.valueOf(Math.random() * 128).intValue());
        }

        Drawable drawable = new ColorDrawable(color);
        RoundingParams roundingParams = !isImageBottomRoundCorner ? topRoundingParams : fourRoundingParams;
        // A new hierarchy is built for every bind because the rounding and placeholder color vary
        // per article.
        GenericDraweeHierarchy hierarchy = builder.setRoundingParams(roundingParams)
                .setPlaceholderImage(drawable).build();
        image.setHierarchy(hierarchy);
        
        String imageUrl = article.getThumbUrl();
        // Only a URI that UiHelper.isValidURI accepts is loaded; any other value is reported as a
        // video_error_image event with the article id.
        if (UiHelper.isValidURI(imageUrl)) {
            image.setImageURI(Uri.parse(imageUrl));
            
        } else {
        	StatSDK.onEvent(mContext, "video_error_image", imageUrl, Long.toString(article.id), "", "");
        }
    }

    protected void toVideoDetail(Article article, int position) {
        // Fast double taps are ignored so the detail screen opens once.
        if( !UiHelper.isFastDoubleClick() ) {
        	StatSDK.onEvent(mContext, "video_click", Long.toString(article.id));
            // The position is split into groups of 20 counted from 1: position 45 gives page "3"
            // and pos "6".
            String page = Integer.toString((position / 20) + 1);
            String pos = Integer.toString((position % 20) + 1);
            StatSDK.onEvent(mContext, "video_list_page_click", Long.toString(article.id), mTab, page, pos);
            UiHelper.toVideoDetail(mContext, article, MainActivity.REQUEST_CODE_VIDEO_DETAIL);
        }
    }

    @Override
    public int getCount() {
        return mInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Null or empty input is ignored; otherwise items are appended and the list refreshed.
     */
    public void addItemLast(List<Article> datas) {
    	if(datas != null && datas.size() > 0) {
    		mInfos.addAll(datas);
    		notifyDataSetChanged();
    	}
    }

    /**
     * Each item is inserted at index 0 in turn, so [a, b, c] ends up as c, b, a at the top. No
     * notifyDataSetChanged call is made here.
     */
    public void addItemTop(List<Article> datas) {
        for(Article info : datas) {
            mInfos.add(0, info);
        }
    }

    /**
     * Returns the adapter's own list, so changes to it show up in the grid.
     */
    public List<Article> getItems(){
        return mInfos;
    }

    class ViewHolder {

        public DynamicHeightDraweeView ivImage;
        public TextView tvContent;
        public LinearLayout llMore;
        public TextView tvVoteCount;
        public TextView tvCommentCount;
        public TextView tvDistance;
        public View line;
        public LinearLayout llUser;
        public SimpleDraweeView ivAvatar;
        public TextView tvName;
        public TextView tvTime;
        public TextView timeView;
        public ImageView ivCheckBox;

        /**
         * Looks up every child view once and stores the holder as the row's tag for reuse in
         * getView.
         */
        public ViewHolder(View convertView) {
        	ivImage = (DynamicHeightDraweeView) convertView.findViewById(R.id.iv_image);
            tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            llMore = (LinearLayout) convertView.findViewById(R.id.ll_more);
            tvVoteCount = (TextView) convertView.findViewById(R.id.tv_vote_count);
            tvCommentCount = (TextView) convertView.findViewById(R.id.tv_comment_count);
            tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
            line = convertView.findViewById(R.id.line);
            llUser = (LinearLayout) convertView.findViewById(R.id.ll_user);
            ivAvatar = (SimpleDraweeView) convertView.findViewById(R.id.iv_avatar);
            tvName = (TextView) convertView.findViewById(R.id.tv_name);
            tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            ivCheckBox = (ImageView) convertView.findViewById(R.id.iv_checkbox);
            convertView.setTag(this);
        }
    }
}
