/*
 * Adds a load-more footer to a StaggeredGridView and asks an OnLoadMoreListener for the next page
 * when its hint is tapped or when a layout pass finds the grid cannot scroll further down.
 * isLoading stays true from the request until the caller calls setLoading(false) or
 * setEnableLoadMore, which blocks repeat requests. Loading is off until setEnableLoadMore(true).
 */
package qsbk.app.ye.ui.widget.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import qsbk.app.ye.R;
import qsbk.app.ye.ui.widget.grid.StaggeredGridView;

/**
 * Staggered grid with a load-more footer: reaching the end of the grid asks the listener for the
 * next page while loading is enabled.
 */
public class XStaggeredGridView extends StaggeredGridView {
    private View footerView;
    private ProgressBar footerProgressBar;
    private TextView footerHintText;

    private boolean isLoading = false;
    private boolean mEnableLoadMore = false;
    private OnLoadMoreListener onLoadMoreListener;

    public XStaggeredGridView(Context context) {
        this(context, null);
    }

    public XStaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footerView = View.inflate(context, R.layout.item_footer_more, null);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_progressbar);
        footerHintText = (TextView) footerView.findViewById(R.id.footer_hint_text);
        footerHintText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        // The footer's placeholder child is hidden; only the load-more block can show.
        footerView.findViewById(R.id.placeholder).setVisibility(View.GONE);
        addFooterView(footerView);
        // Starts with the load-more block hidden and the footer idle.
        setEnableLoadMore(false);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setEnableLoadMore(boolean enableLoadMore) {
        mEnableLoadMore = enableLoadMore;
        footerView.findViewById(R.id.ll_load_more).setVisibility(enableLoadMore ? View.VISIBLE : View.GONE);
        setLoading(false);
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
        footerProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        // The hint text is reset every time, so any earlier text is replaced.
        footerHintText.setText(R.string.footer_hint_load_normal);
        footerHintText.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    private void loadMore() {
        // Taps and layout passes share this guard, so one request runs at a time.
        if (onLoadMoreListener != null && mEnableLoadMore && !isLoading) {
            setLoading(true);
            onLoadMoreListener.onLoadMore();
        }
    }

    @Override
    protected void onLayoutChildren() {
        // the end of a non-empty grid was reached: ask for the next page once layout is over
        if (mEnableLoadMore && !isLoading && onLoadMoreListener != null && getAdapter() != null
                && getAdapter().getCount() > 0 && !canScrollVertically(1)) {
            // Posted so the listener runs after the layout pass, not inside it; loadMore checks
            // the flags again, so a page started meanwhile is not requested twice. Example: three
            // items that fit on screen cannot scroll down, so a page is requested right after
            // layout.
            post(new Runnable() {
                @Override
                public void run() {
                    loadMore();
                }
            });
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
