/*
 * Lays out adapter items in equal-width columns and scrolls them with its own drag and fling
 * handling instead of View scrolling. onLayout resets all recorded placement when the data or the
 * width changes. layoutChildren then places items lazily from position 0 until the viewport is
 * filled, and records each item's top, height and column once so it keeps its slot when scrolled
 * back to. Every scroll from drags, flings and setSelection goes through moveTo, which updates
 * mScroll and runs layoutChildren again, attaching views that come into view and detaching those
 * that leave.
 */
package qsbk.app.ye.ui.widget.grid;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

import qsbk.app.ye.R;

/**
 * Grid of columns in which each item goes under the shortest column, so items of different
 * heights stack without gaps. Headers span the width above the columns, footers below them.
 * Only the visible items are attached; the others go back to the adapter as convert views.
 */
public class StaggeredGridView extends AdapterView<ListAdapter> {

    /**
     * Called at the end of every layoutChildren pass, with positions counted over headers, items
     * and footers as getCount reports them.
     */
    public interface OnScrollListener {
        void onScroll(StaggeredGridView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    private ListAdapter mAdapter;
    private final ArrayList<View> mHeaders = new ArrayList<View>();
    private final ArrayList<View> mFooters = new ArrayList<View>();
    /** Attached item views by adapter position. */
    private final SparseArray<View> mActive = new SparseArray<View>();
    /**
     * Detached item views kept for reuse, keyed by adapter view type; obtainView takes the last
     * one of the item's type as the convert view.
     */
    private final SparseArray<ArrayList<View>> mScrap = new SparseArray<ArrayList<View>>();

    private final int mColumnCount;
    private final int mItemMargin;
    private final int mGridPaddingLeft, mGridPaddingTop, mGridPaddingRight, mGridPaddingBottom;
    /**
     * Running bottom of each column relative to the first row, including one trailing item margin;
     * the smallest entry picks the next item's column.
     */
    private final int[] mColumnBottoms;
    // top (relative to the first row), height and column of each item laid out so far
    private int[] mTops = new int[0], mHeights = new int[0], mColumns = new int[0];
    /**
     * Number of items, from position 0, whose placement is recorded; placement only grows forward,
     * so positions below this are valid indexes into mTops, mHeights and mColumns.
     */
    private int mLaidOut;
    /**
     * Adapter count read in onLayout when the data changed; between those layouts it can differ
     * from the adapter's current count.
     */
    private int mItemCount;
    private int mColumnWidth;
    private int mHeaderHeight;
    private int mFooterHeight;
    private int mLastWidth;
    /**
     * Content offset in pixels from the top of the content, never negative after moveTo; each
     * child is laid out at its content position minus this value.
     */
    private int mScroll;
    /**
     * Set by the observer, by setAdapter and by a width change; the next onLayout discards all
     * placement and starts again from item 0.
     */
    private boolean mDataChanged = true;

    private Drawable mSelector;
    private OnScrollListener mOnScrollListener;

    private final int mTouchSlop, mMinFlingVelocity, mMaxFlingVelocity;
    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private float mDownY, mLastY;
    private boolean mDragging;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    /**
     * Advances the fling one frame at a time and stops it once moveTo reports a clamped offset,
     * for example when the scroller goes below 0 or past the maximum scroll after all items are
     * placed.
     */
    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                if (moveTo(mScroller.getCurrY())) {
                    mScroller.forceFinished(true);
                } else {
                    postOnAnimation(this);
                }
            }
        }
    };

    public StaggeredGridView(Context context) {
        this(context, null);
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StaggeredGridView, defStyle, 0);
        // The general column_count is the fallback for the orientation-specific attribute, and at
        // least one column is kept so the width division and mColumnBottoms stay valid;
        // orientation is read once here and mColumnCount is final. Example: column_count 2 and
        // column_count_landscape 3 give 3 columns in landscape and 2 in portrait when no portrait
        // value is set.
        int count = a.getInteger(R.styleable.StaggeredGridView_column_count, 2);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        mColumnCount = Math.max(1, a.getInteger(landscape ? R.styleable.StaggeredGridView_column_count_landscape
                : R.styleable.StaggeredGridView_column_count_portrait, count));
        mItemMargin = a.getDimensionPixelSize(R.styleable.StaggeredGridView_item_margin, 0);
        mGridPaddingLeft = a.getDimensionPixelSize(R.styleable.StaggeredGridView_grid_paddingLeft, 0);
        mGridPaddingTop = a.getDimensionPixelSize(R.styleable.StaggeredGridView_grid_paddingTop, 0);
        mGridPaddingRight = a.getDimensionPixelSize(R.styleable.StaggeredGridView_grid_paddingRight, 0);
        mGridPaddingBottom = a.getDimensionPixelSize(R.styleable.StaggeredGridView_grid_paddingBottom, 0);
        a.recycle();
        mColumnBottoms = new int[mColumnCount];
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
    }

    public void addHeaderView(View v) {
        mHeaders.add(v);
        addFixedView(v);
    }

    public void addFooterView(View v) {
        mFooters.add(v);
        addFixedView(v);
    }

    /**
     * Headers and footers stay attached as ordinary children and are never recycled; they are only
     * measured to the inner width and positioned by layoutFixed.
     */
    private void addFixedView(View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        addViewInLayout(v, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
        requestLayout();
    }

    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    public void setSelector(int resId) {
        mSelector = getResources().getDrawable(resId);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        // Active item views go to scrap first, then every scrap view is removed for good, because
        // those convert views were made by the old adapter.
        recycleAll();
        for (int i = 0; i < mScrap.size(); i++) {
            for (View v : mScrap.valueAt(i)) {
                removeDetachedView(v, false);
            }
        }
        mScrap.clear();
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        // Resetting the offset and flagging a data change makes the next layout start from the top
        // with no recorded placement.
        mScroll = 0;
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls the given position (headers counted first) to the top.
     */
    @Override
    public void setSelection(int position) {
        mScroller.forceFinished(true);
        int p = position - mHeaders.size();
        // Only items already placed can be targeted; a header, a footer or an item at or past
        // mLaidOut scrolls to the top. getPaddingTop is left out of the target, so the item ends
        // that padding below the view's top edge. Example: header 120, grid top padding 8 and
        // mTops[p] 300 give an offset of 428.
        moveTo(p >= 0 && p < mLaidOut ? mHeaderHeight + mGridPaddingTop + mTops[p] : 0);
    }

    @Override
    public int getCount() {
        return mHeaders.size() + mItemCount + mFooters.size();
    }

    @Override
    public int getFirstVisiblePosition() {
        // While mScroll is less than the top padding plus the header height, part of the header
        // area is still on screen, so 0 is reported. Otherwise the answer is the smallest active
        // key, since SparseArray keeps its keys in ascending order.
        if (mScroll < getPaddingTop() + mHeaderHeight || mActive.size() == 0) {
            return 0;
        }
        return mHeaders.size() + mActive.keyAt(0);
    }

    @Override
    public int getLastVisiblePosition() {
        // Once every item is placed and the content bottom less the footer height, in view
        // coordinates, lies above the view's bottom, the last footer counts as visible. Otherwise
        // the highest active position is used, or the header count minus one when nothing is
        // attached.
        if (mLaidOut == mItemCount && getContentBottom() - mFooterHeight - mScroll < getHeight()) {
            return getCount() - 1;
        }
        return mHeaders.size() + (mActive.size() > 0 ? mActive.keyAt(mActive.size() - 1) : -1);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (direction < 0) {
            return mScroll > 0;
        }
        // Scrolling down stays possible while items remain unplaced, because getMaxScroll only
        // covers the placed part.
        return mLaidOut < mItemCount || mScroll < getMaxScroll();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The width is taken from the spec as given; an unspecified height falls back to the
        // suggested minimum, since the content height is not known before layout.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = getSuggestedMinimumHeight();
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int inner = width - getPaddingLeft() - getPaddingRight();
        // Width left after the outer padding, the grid padding and the gaps between columns, split
        // evenly; the remainder of the integer division stays unused at the right. Example: inner
        // 720, grid padding 8 and 8, margin 10 and 3 columns give (720 - 16 - 20) / 3 = 228.
        mColumnWidth = (inner - mGridPaddingLeft - mGridPaddingRight - mItemMargin * (mColumnCount - 1)) / mColumnCount;
        // A new width changes every column width and so every measured item height, so all
        // placement has to be redone.
        if (width != mLastWidth) {
            mLastWidth = width;
            mDataChanged = true;
        }
        mHeaderHeight = measureFixed(mHeaders, inner);
        mFooterHeight = measureFixed(mFooters, inner);
        // Reset: active views go to scrap, the count is read again and the columns are emptied;
        // layoutChildren then places items from 0 while keeping the current mScroll.
        if (mDataChanged) {
            mDataChanged = false;
            recycleAll();
            mItemCount = mAdapter != null ? mAdapter.getCount() : 0;
            mLaidOut = 0;
            for (int i = 0; i < mColumnCount; i++) {
                mColumnBottoms[i] = 0;
            }
        }
        layoutChildren();
    }

    private int measureFixed(ArrayList<View> views, int width) {
        int height = 0;
        for (View v : views) {
            if (v.getVisibility() != GONE) {
                measureChild(v, width);
                height += v.getMeasuredHeight();
            }
        }
        return height;
    }

    private void measureChild(View child, int width) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // A positive fixed height is applied exactly; match_parent, wrap_content or zero measure
        // unbounded so the item sizes to its content. The width spec is always exact.
        int heightSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
    }

    private int getItemsTop() {
        return getPaddingTop() + mHeaderHeight + mGridPaddingTop;
    }

    private int getContentBottom() {
        int max = 0;
        for (int b : mColumnBottoms) {
            max = Math.max(max, b);
        }
        // The tallest column bottom includes a trailing item margin, which is removed here.
        // Example: tallest column 1000, margin 10, header 100, footer 50 and no padding give 100 +
        // 990 + 50 = 1140.
        return getItemsTop() + Math.max(0, max - mItemMargin) + mGridPaddingBottom + mFooterHeight + getPaddingBottom();
    }

    private int getMaxScroll() {
        // Until all items are placed this covers only the placed part and grows as more items are
        // laid out.
        return Math.max(0, getContentBottom() - getHeight());
    }

    /**
     * Ties go to the lowest index because the comparison is strict; bottoms {300, 250, 250} pick
     * column 1.
     */
    private int shortestColumn() {
        int col = 0;
        for (int i = 1; i < mColumnCount; i++) {
            if (mColumnBottoms[i] < mColumnBottoms[col]) {
                col = i;
            }
        }
        return col;
    }

    /**
     * Lays out new items until the shortest column reaches the bottom of the view, then attaches
     * the visible items, recycles the others and positions every child.
     */
    private void layoutChildren() {
        int height = getHeight();
        int itemsTop = getItemsTop();
        // Placement stops once the shortest column's bottom, in view coordinates, reaches the
        // view's bottom, so taller columns may already reach further. This loop also runs on every
        // scroll step, so placement follows the scroll downward.
        while (mLaidOut < mItemCount && itemsTop + mColumnBottoms[shortestColumn()] - mScroll < height) {
            int pos = mLaidOut;
            if (pos >= mTops.length) {
                // The three arrays grow together by doubling, starting at 16, so they always have
                // the same length.
                int size = Math.max(16, mTops.length * 2);
                mTops = java.util.Arrays.copyOf(mTops, size);
                mHeights = java.util.Arrays.copyOf(mHeights, size);
                mColumns = java.util.Arrays.copyOf(mColumns, size);
            }
            // obtainView attaches the child and measures it at mColumnWidth before its height is
            // recorded; the view stays in mActive, and the passes below either keep it or recycle
            // it.
            View child = obtainView(pos);
            int col = shortestColumn();
            mColumns[pos] = col;
            mTops[pos] = mColumnBottoms[col];
            mHeights[pos] = child.getMeasuredHeight();
            // A margin follows every item: two items of 200 in a column with margin 10 leave its
            // bottom at 420.
            mColumnBottoms[col] += mHeights[pos] + mItemMargin;
            mLaidOut++;
        }
        if (mLaidOut == mItemCount) {
            // The real content height is known only once all items are placed, so only then is the
            // offset pulled back, for example after the data shrinks.
            mScroll = Math.min(mScroll, getMaxScroll());
        }
        int viewTop = mScroll, viewBottom = mScroll + height;
        for (int i = mActive.size() - 1; i >= 0; i--) {
            int pos = mActive.keyAt(i);
            // The loop walks backwards because removeAt shifts later indexes. A view is dropped
            // when its item is no longer placed or lies wholly above or below the viewport; an
            // item that only touches an edge counts as outside.
            if (pos >= mLaidOut || itemsTop + mTops[pos] >= viewBottom || itemsTop + mTops[pos] + mHeights[pos] <= viewTop) {
                View v = mActive.valueAt(i);
                mActive.removeAt(i);
                recycle(pos, v);
            }
        }
        int left0 = getPaddingLeft() + mGridPaddingLeft;
        for (int pos = 0; pos < mLaidOut; pos++) {
            int top = itemsTop + mTops[pos];
            // The same visibility test as above, inverted. Item tops are content coordinates, so
            // the view is placed at top minus mScroll.
            if (top < viewBottom && top + mHeights[pos] > viewTop) {
                View v = mActive.get(pos);
                if (v == null) {
                    v = obtainView(pos);
                } else if (v.isLayoutRequested()) {
                    measureChild(v, mColumnWidth);
                }
                // Example: column 2 with left0 16, width 228 and margin 10 gives a left edge of 16
                // + 2 * 238 = 492.
                int left = left0 + mColumns[pos] * (mColumnWidth + mItemMargin);
                v.layout(left, top - mScroll, left + mColumnWidth, top - mScroll + v.getMeasuredHeight());
            }
        }
        // Headers stack from the top padding and scroll with the content; footers stack up to the
        // bottom padding of the content.
        layoutFixed(mHeaders, getPaddingTop() - mScroll);
        layoutFixed(mFooters, getContentBottom() - getPaddingBottom() - mFooterHeight - mScroll);
        invalidate();
        if (mOnScrollListener != null) {
            int first = getFirstVisiblePosition();
            // The visible count is last minus first plus one, both as getCount positions.
            mOnScrollListener.onScroll(this, first, getLastVisiblePosition() - first + 1, getCount());
        }
        onLayoutChildren();
    }

    /**
     * Called after every layout and scroll step.
     */
    protected void onLayoutChildren() {
    }

    private void layoutFixed(ArrayList<View> views, int y) {
        for (View v : views) {
            if (v.getVisibility() != GONE) {
                v.layout(getPaddingLeft(), y, getPaddingLeft() + v.getMeasuredWidth(), y + v.getMeasuredHeight());
                y += v.getMeasuredHeight();
            }
        }
    }

    /**
     * Binds the item at pos to a recycled or new view, attaches and measures it.
     */
    private View obtainView(int pos) {
        // Takes the newest scrap view of the item's type. A convert view that the adapter returns
        // was only detached, so it is reattached; if the adapter returns a different view, the
        // unused convert view goes back to scrap and the new view is added.
        ArrayList<View> scrap = mScrap.get(mAdapter.getItemViewType(pos));
        View convert = scrap != null && !scrap.isEmpty() ? scrap.remove(scrap.size() - 1) : null;
        View child = mAdapter.getView(pos, convert, this);
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
        }
        if (child == convert) {
            attachViewToParent(child, -1, lp);
        } else {
            if (convert != null) {
                scrap.add(convert);
            }
            addViewInLayout(child, -1, lp, true);
        }
        measureChild(child, mColumnWidth);
        mActive.put(pos, child);
        return child;
    }

    private void recycle(int pos, View v) {
        // Positions at or past mItemCount are filed under type 0 without asking the adapter.
        // Negative types, such as AdapterView's IGNORE_ITEM_VIEW_TYPE, are removed outright
        // instead of kept.
        int type = pos < mItemCount ? mAdapter.getItemViewType(pos) : 0;
        if (type < 0) {
            removeViewInLayout(v);
            return;
        }
        // The view is detached, not removed, so obtainView can reattach it with
        // attachViewToParent.
        detachViewFromParent(v);
        ArrayList<View> scrap = mScrap.get(type);
        if (scrap == null) {
            scrap = new ArrayList<View>();
            mScrap.put(type, scrap);
        }
        scrap.add(v);
    }

    private void recycleAll() {
        for (int i = mActive.size() - 1; i >= 0; i--) {
            recycle(mActive.keyAt(i), mActive.valueAt(i));
        }
        mActive.clear();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Scrolls the content to y; returns true when y had to be clamped.
     */
    private boolean moveTo(int y) {
        int old = mScroll;
        // Negative targets are clamped to 0 here, and large ones in layoutChildren once all items
        // are placed. The result compares the final offset with the request: y = -40 leaves
        // mScroll at 0 and returns true, which ends a fling.
        mScroll = Math.max(0, y);
        layoutChildren();
        if (mScroll != old) {
            onScrollChanged(0, mScroll, 0, old);
        }
        return mScroll != y;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The selector is drawn before the children, so it appears behind each pressed item's own
        // content.
        if (mSelector != null) {
            for (int i = 0; i < mActive.size(); i++) {
                View v = mActive.valueAt(i);
                if (v.isPressed()) {
                    mSelector.setBounds(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    mSelector.draw(canvas);
                }
            }
        }
        super.dispatchDraw(canvas);
    }

    private void trackVelocity(MotionEvent ev) {
        // Obtained lazily on the first event of a gesture; onTouchEvent releases it on up or
        // cancel.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = mLastY = ev.getY();
            // a touch during a fling stops it and belongs to the grid
            mDragging = !mScroller.isFinished();
            mScroller.forceFinished(true);
            break;
        case MotionEvent.ACTION_MOVE:
            // A vertical move of more than the touch slop from the down point takes the gesture
            // away from the children.
            if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                startDrag(ev);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mDragging = false;
            break;
        }
        return mDragging;
    }

    private void startDrag(MotionEvent ev) {
        mDragging = true;
        mLastY = ev.getY();
        if (getParent() != null) {
            // Stops enclosing scrolling parents from taking the rest of the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        float y = ev.getY();
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = mLastY = y;
            mScroller.forceFinished(true);
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
                startDrag(ev);
            }
            if (mDragging) {
                // Moving the finger up (y decreasing) raises mScroll by the same distance.
                moveTo(mScroll + (int) (mLastY - y));
                mLastY = y;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mDragging) {
                // Velocity is in pixels per second, capped at the system maximum; its sign is
                // flipped because upward finger motion scrolls the content forward. The fling has
                // no upper bound, so the clamping in moveTo is what ends it.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                int velocity = (int) mVelocityTracker.getYVelocity();
                if (Math.abs(velocity) > mMinFlingVelocity) {
                    mScroller.fling(0, mScroll, 0, -velocity, 0, 0, 0, Integer.MAX_VALUE);
                    postOnAnimation(mFlingRunnable);
                }
            }
            // fall through
        case MotionEvent.ACTION_CANCEL:
            mDragging = false;
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            break;
        }
        // Every event is consumed, including a down that lands on no clickable child, so later
        // moves reach this view.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the fling from posting frames after the view leaves the window.
        removeCallbacks(mFlingRunnable);
        mScroller.forceFinished(true);
    }
}
