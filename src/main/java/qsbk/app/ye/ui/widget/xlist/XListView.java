/*
 * Extends ListView with a pull-down refresh header whose height follows the finger, and a
 * load-more footer that loads on a click or, with auto load on, on reaching the end. Touch moves
 * resize the header through its layout params. On release the list either starts a refresh through
 * IXListViewListener.onRefresh or animates the header back with a Scroller driven from
 * computeScroll. The view is its own scroll listener and forwards both callbacks to any listener
 * given to setOnScrollListener. Callers must end each refresh with stopRefresh and each page with
 * stopLoadMore or loadNoMore, because the busy flags block new requests until then.
 */
package qsbk.app.ye.ui.widget.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import qsbk.app.ye.R;

/**
 * ListView with a pull-down refresh header (vw_header) and a load-more footer (vw_footer). With
 * auto load on, reaching the end of the list loads the next page.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * Finger travel is divided by this to get header growth: a 90 px drag adds 50 px of header.
     */
    private static final float OFFSET_RADIO = 1.8f;

    private final Scroller mScroller;
    /**
     * -1 means no last position yet; onTouchEvent seeds it from the current event when it sees -1.
     */
    private float mLastY = -1;
    private OnScrollListener mScrollListener;
    private IXListViewListener mListener;

    private final View mHeaderContent;
    private final ImageView mHeaderArrow;
    private final ProgressBar mHeaderProgressBar;
    private final TextView mHeaderHintText;
    private final TextView mHeaderTimeText;
    private final int mHeaderHeight;

    private final View mFooterView;
    private final View mFooterContent;
    private final ProgressBar mFooterProgressBar;
    private final TextView mFooterHintText;
    private boolean mIsFooterReady = false;

    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing = false;
    private boolean mEnablePullLoad = false;
    private boolean mEnableAutoLoad = false;
    /**
     * True from startLoadMore until stopLoadMore, loadNoMore or setPullLoadEnable; while it is
     * set, further load requests are ignored.
     */
    private boolean mPullLoading = false;
    /** After a failed page, auto load waits for the user to scroll again. */
    private boolean mAutoLoadBlocked = false;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context, new DecelerateInterpolator());
        // The list listens to its own scrolling so auto load works. The overridden
        // setOnScrollListener stores an outside listener instead of replacing this one.
        super.setOnScrollListener(this);

        View header = View.inflate(context, R.layout.vw_header, null);
        mHeaderContent = header.findViewById(R.id.header_content);
        mHeaderArrow = (ImageView) header.findViewById(R.id.header_arrow);
        mHeaderProgressBar = (ProgressBar) header.findViewById(R.id.header_progressbar);
        mHeaderHintText = (TextView) header.findViewById(R.id.header_hint_text);
        mHeaderTimeText = (TextView) header.findViewById(R.id.header_hint_time);
        mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
        // Starts collapsed: the header view is in the list, but its content has zero height.
        setHeaderHeight(0);
        setHeaderState(false);
        // The header is added as not selectable, with no data object.
        addHeaderView(header, null, false);

        mFooterView = View.inflate(context, R.layout.vw_footer, null);
        mFooterContent = mFooterView.findViewById(R.id.footer_layout);
        mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.footer_progressbar);
        mFooterHintText = (TextView) mFooterView.findViewById(R.id.footer_hint_text);
        mFooterContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // Footer content stays hidden and unclickable until pull load is enabled.
        setPullLoadEnable(false);
    }

    @Override
    public void setAdapter(android.widget.ListAdapter adapter) {
        // the footer is added once, before the adapter, so it follows the items
        if (!mIsFooterReady) {
            mIsFooterReady = true;
            addFooterView(mFooterView, null, false);
        }
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Keeps the caller's listener for onScrollStateChanged and onScroll to forward to; the
        // list's own scroll listener stays this view.
        mScrollListener = l;
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        // Only the header content's visibility changes here; onTouchEvent and autoRefresh check
        // the flag to decide whether to resize it.
        mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // Calling this always clears the loading flag, so a load that is still running no longer
        // blocks new requests.
        mPullLoading = false;
        mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
        mFooterContent.setClickable(enable);
        setFooterState(false, R.string.footer_hint_load_normal);
    }

    public void setAutoLoadEnable(boolean enable) {
        mEnableAutoLoad = enable;
    }

    public void setRefreshTime(String time) {
        mHeaderTimeText.setText(time);
    }

    /**
     * Shows the refresh header and asks the listener for the first page.
     */
    public void autoRefresh() {
        // With pull refresh disabled, the listener is still asked to refresh; only the header
        // stays collapsed.
        if (mEnablePullRefresh) {
            setHeaderHeight(mHeaderHeight);
            setHeaderState(true);
        }
        mPullRefreshing = true;
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    public void stopRefresh() {
        // Ignored when no refresh is running.
        if (mPullRefreshing) {
            mPullRefreshing = false;
            setHeaderState(false);
            resetHeaderHeight();
        }
    }

    /**
     * @param success false after a failed page: auto load then waits until the list is scrolled
     */
    public void stopLoadMore(boolean success) {
        mPullLoading = false;
        // After a failure, onScroll stops triggering loads at the end until the next
        // SCROLL_STATE_TOUCH_SCROLL clears the block.
        mAutoLoadBlocked = !success;
        setFooterState(false, R.string.footer_hint_load_normal);
    }

    public void loadNoMore() {
        mPullLoading = false;
        // With pull load disabled, startLoadMore does nothing: the footer shows the no-more hint
        // and ignores clicks until setPullLoadEnable(true).
        mEnablePullLoad = false;
        mFooterContent.setVisibility(View.VISIBLE);
        mFooterContent.setClickable(false);
        setFooterState(false, R.string.footer_hint_load_no_more);
    }

    private void startLoadMore() {
        // Clicks and auto load share this guard, so at most one load runs at a time.
        if (mEnablePullLoad && !mPullLoading) {
            mPullLoading = true;
            setFooterState(true, R.string.footer_hint_load_normal);
            if (mListener != null) {
                mListener.onLoadMore();
            }
        }
    }

    private void setFooterState(boolean loading, int hintResId) {
        mFooterProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        mFooterHintText.setVisibility(loading ? View.GONE : View.VISIBLE);
        mFooterHintText.setText(hintResId);
    }

    private void setHeaderState(boolean refreshing) {
        mHeaderProgressBar.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        mHeaderArrow.setVisibility(refreshing ? View.GONE : View.VISIBLE);
        // While refreshing, the hint shows loading; otherwise it shows ready once the header is
        // pulled taller than its full height, and normal below that.
        mHeaderHintText.setText(refreshing ? R.string.header_hint_refresh_loading
                : getVisibleHeight() > mHeaderHeight ? R.string.header_hint_refresh_ready : R.string.header_hint_refresh_normal);
    }

    private int getVisibleHeight() {
        // Visible height is the layout-param height set by setHeaderHeight, not the measured
        // height.
        return mHeaderContent.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
        // Clamped at zero, so an upward drag past the collapsed state cannot give a negative
        // height.
        lp.height = Math.max(0, height);
        mHeaderContent.setLayoutParams(lp);
    }

    private void resetHeaderHeight() {
        int height = getVisibleHeight();
        // Nothing is animated when the header is collapsed, or when a refresh runs and the header
        // is at or below full height. Example with a full height of 200: refreshing at 300
        // animates to 200, and not refreshing animates to 0.
        if (height == 0 || (mPullRefreshing && height <= mHeaderHeight)) {
            return;
        }
        int finalHeight = mPullRefreshing ? mHeaderHeight : 0;
        // The scroller's y value is used as the header height over 400 ms; computeScroll applies
        // each step.
        mScroller.startScroll(0, height, 0, finalHeight - height, 400);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // While the animation runs, each frame sets the header height from the current y and posts
        // another invalidate to get the next frame.
        if (mScroller.computeScrollOffset()) {
            setHeaderHeight(mScroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When the last position was reset, the first event seeds it, so its delta is zero.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mLastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            float deltaY = ev.getRawY() - mLastY;
            mLastY = ev.getRawY();
            // The header resizes only with the list at its top, no refresh running, and either the
            // header already open or the finger moving down. Example: a header at 100 and a deltaY
            // of 36 give 100 + 36 / 1.8 = 120.
            if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
                    && (getVisibleHeight() > 0 || deltaY > 0)) {
                setHeaderHeight((int) (getVisibleHeight() + deltaY / OFFSET_RADIO));
                setHeaderState(false);
                // Keeps the list pinned at its first row while the header grows.
                setSelection(0);
            }
            break;
        default:
            // UP, CANCEL and any other action end the drag.
            mLastY = -1;
            if (getFirstVisiblePosition() == 0 && mEnablePullRefresh) {
                // A release past full height starts a refresh; resetHeaderHeight then trims the
                // header to full height or collapses it.
                if (!mPullRefreshing && getVisibleHeight() > mHeaderHeight) {
                    mPullRefreshing = true;
                    setHeaderState(true);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                }
                resetHeaderHeight();
            }
            break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A fresh finger drag lifts the block set by a failed page.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            mAutoLoadBlocked = false;
        }
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Auto load needs at least one real item besides headers and footers, and the last visible
        // position at the end. Example: a header, 10 items and the footer make 12; with first 5
        // and 7 visible, 12 >= 12 triggers a load.
        if (mEnableAutoLoad && !mAutoLoadBlocked && getAdapter() != null
                && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            startLoadMore();
        }
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * Callers answer onRefresh with stopRefresh and onLoadMore with stopLoadMore or loadNoMore;
     * until then the matching flag blocks repeat requests.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
