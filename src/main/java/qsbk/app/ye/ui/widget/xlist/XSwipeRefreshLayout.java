/*
 * Wraps a ListView or StaggeredGridView child in SwipeRefreshLayout, adds its own load-more footer
 * to that child on first layout and registers itself as the child's scroll listener.
 * dispatchTouchEvent records the raw Y at touch-down and at each move. On finger-up and on each
 * scroll callback of the child, checkLoadMore asks OnLoadMoreListener for a page when the drag
 * went up by at least the touch slop and the child cannot scroll further down. isLoading blocks
 * repeat requests until setLoading(false).
 */
package qsbk.app.ye.ui.widget.xlist;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import qsbk.app.ye.R;
import qsbk.app.ye.ui.widget.grid.StaggeredGridView;

/**
 * Pull-to-refresh layout whose child is a ListView or a StaggeredGridView. It finds the child at
 * layout time, adds its own load-more footer to it, and asks for the next page when the child is
 * dragged up at its end.
 */
public class XSwipeRefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener,
        StaggeredGridView.OnScrollListener {
    private View mTarget;
    private View footerView;
    private ProgressBar footerProgressBar;
    private TextView footerHintText;

    private boolean isLoading = false;
    private boolean mEnableLoadMore = false;
    private OnLoadMoreListener onLoadMoreListener;

    private int touchSlop;
    /**
     * Raw Y at touch-down and the latest raw Y; yDown - lastY is the upward drag distance.
     */
    private int yDown, lastY;

    public XSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public XSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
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
        setEnableLoadMore(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The search runs until a target is found; later layouts skip it.
        if (mTarget == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof ListView) {
                    ((ListView) child).addFooterView(footerView, null, false);
                    ((ListView) child).setOnScrollListener(this);
                    mTarget = child;
                } else if (child instanceof StaggeredGridView) {
                    ((StaggeredGridView) child).addFooterView(footerView);
                    ((StaggeredGridView) child).setOnScrollListener(this);
                    mTarget = child;
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // A gesture starts with zero drag.
            yDown = lastY = (int) ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            lastY = (int) ev.getRawY();
            break;
        case MotionEvent.ACTION_UP:
            // Also checked on release, since a drag can end at the bottom without another scroll
            // callback.
            checkLoadMore();
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A load starts at the end of the child, after an upward drag, while none is running.
     */
    private void checkLoadMore() {
        // Example: with a touch slop of 16, a drag from 800 up to 760 gives 40 >= 16, so a load
        // starts if the child is at its end and no refresh runs.
        if (mTarget != null && !isLoading && !isRefreshing() && (yDown - lastY) >= touchSlop
                && !mTarget.canScrollVertically(1)) {
            loadMore();
        }
    }

    private void loadMore() {
        if (onLoadMoreListener != null && mEnableLoadMore && !isLoading) {
            setLoading(true);
            onLoadMoreListener.onLoadMore();
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setEnableLoadMore(boolean enableLoadMore) {
        mEnableLoadMore = enableLoadMore;
        footerView.findViewById(R.id.ll_load_more).setVisibility(enableLoadMore ? View.VISIBLE : View.GONE);
        // Only the footer's views reset here; isLoading keeps its value, so a running load still
        // blocks until setLoading(false).
        footerProgressBar.setVisibility(View.GONE);
        footerHintText.setVisibility(View.VISIBLE);
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
        footerProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        footerHintText.setText(R.string.footer_hint_load_normal);
        footerHintText.setVisibility(loading ? View.GONE : View.VISIBLE);
        if (!loading) {
            // a new drag is needed before the next load
            yDown = lastY = 0;
        }
    }

    /**
     * Scroll-state changes are not used.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Each scroll of the child runs the check again, using the current gesture's drag.
        checkLoadMore();
    }

    @Override
    public void onScroll(StaggeredGridView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        checkLoadMore();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
