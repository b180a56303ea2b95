/*
 * Shows local favorites in the staggered layout, hiding the text, more, divider and user parts of
 * each card. In edit mode, a card's check mark shows only if the hosting activity reports that
 * article as chosen. Detail opening is handed to the activity as well.
 */
package qsbk.app.ye.ui.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.ui.more.LocalFavoriteActivity;

/**
 * 本地收藏adapter
 */
public class LocalFavoriteAdapter extends StaggeredAdapter {

    public LocalFavoriteAdapter(Context context, List<Article> items) {
        super(context, "local_favorite", items);
    }

    @Override
    protected boolean setContent(ViewHolder holder, Article article) {
        holder.tvContent.setVisibility(View.GONE);
        holder.llMore.setVisibility(View.GONE);
        holder.line.setVisibility(View.GONE);
        holder.llUser.setVisibility(View.GONE);

        // The context must be a LocalFavoriteActivity, or this cast throws ClassCastException.
        // Edit and choice state are read from the activity on each bind, so the list must be
        // refreshed when they change.
        boolean edit = ((LocalFavoriteActivity) mContext).isEdit();
        if (edit) {
            boolean isChoosed = ((LocalFavoriteActivity) mContext).isChoosed(article);
            int visible = isChoosed ? View.VISIBLE : View.GONE;
            holder.ivCheckBox.setVisibility(visible);
        } else {
            holder.ivCheckBox.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    protected void toVideoDetail(Article article, int position) {
        ((LocalFavoriteActivity) mContext).toVideoDetail(article);
    }
}
