/*
 * Adds pull-up "load more" to the ListView child of a SwipeRefreshLayout, alongside the inherited
 * pull-down refresh. On first layout it finds the first ListView child and becomes its scroll
 * listener. Touch dispatch records the vertical drag, and on finger-up or on any scroll, canLoad
 * checks that the list is at its end, no load is running and the finger moved up by at least the
 * touch slop. It then calls onLoadMore. A footer built in the constructor shows a spinner while
 * loading, a tappable hint when idle, or a no-more text. The caller must call setLoading(false)
 * when the load ends, because isLoading blocks every later trigger.
 */
package qsbk.app.ye.ui.widget.xlist;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import qsbk.app.ye.R;

public class XSwipeRefreshListLayout extends SwipeRefreshLayout implements
		AbsListView.OnScrollListener {
	private ListView listView;
	private View footerView;
	private ProgressBar footerProgressBar;
	private TextView footerHintText;

	/**
	 * True from loadMore until the caller calls setLoading(false); canLoad refuses while it is
	 * set.
	 */
	private boolean isLoading = false;
	private boolean mEnableLoadMore = true;
	private boolean mHasMore = false;

	private OnLoadMoreListener onLoadMoreListener;

	/**
	 * System minimum drag distance in pixels; an upward drag shorter than this does not count as a
	 * pull-up.
	 */
	private int touchSlop;

	public XSwipeRefreshListLayout(Context context) {
		this(context, null);
	}

	public XSwipeRefreshListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

		footerView = View.inflate(getContext(), R.layout.item_footer_more, null);
		footerProgressBar = (ProgressBar) footerView
				.findViewById(R.id.footer_progressbar);
		footerHintText = (TextView) footerView
				.findViewById(R.id.footer_hint_text);
		footerHintText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});

		// The footer starts with its placeholder and load-more row hidden; setEnableLoadMore,
		// setHasMore or loadMore show the row later.
		hidePlaceholder();
		hideLoadMore();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The lookup is retried on every layout until a ListView child exists, so a list added
		// after construction is still found.
		if (listView == null) {
			findListView();
		}
	}

	/**
	 * Only attaches the footer to the given list; the listView field is still set only by
	 * findListView.
	 */
	public void setListView(ListView listView) {
		listView.addFooterView(footerView);
	}

	private void findListView() {
		int childs = getChildCount();
		if (childs > 0) {
			for (int i = 0; i < childs; i++) {
				View childView = getChildAt(i);
				// Only the first ListView child is used, because the loop breaks on it.
				if (childView instanceof ListView) {
					listView = (ListView) childView;
					listView.setOnScrollListener(this);
					Log.d("View", "### swiperefreshlayout find listview");
					break;
				}
			}
		}
	}

	public void hidePlaceholder() {
		footerView.findViewById(R.id.placeholder).setVisibility(View.GONE);
	}

	/**
	 * Raw screen Y of the touch-down and of the latest move; an upward drag makes yDown - lastY
	 * positive.
	 */
	private int yDown, lastY;

	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			yDown = lastY = (int) ev.getRawY();
			break;

		case MotionEvent.ACTION_MOVE:
			lastY = (int) ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			// Example: down at 800, up after a move to 760, slop 16 gives 40 >= 16, so a load
			// starts if the list is at its end.
			if (canLoad()) {
				loadMore();
			}
			break;
		}

		// Every event still goes to the superclass, so the refresh gesture and list scrolling keep
		// working.
		return super.dispatchTouchEvent(ev);
	}

	private boolean canLoad() {
		return isBottom() && !isLoading && isPullUp();
	}

	private boolean isBottom() {
		// getAdapter returns the wrapping adapter once a footer is added, so its count includes
		// the footer. With an empty adapter the threshold is -1, so the check passes.
		return listView != null && listView.getAdapter() != null
				&& listView.getLastVisiblePosition() >= listView.getAdapter().getCount() - 1;
	}

	private boolean isPullUp() {
		return (yDown - lastY) >= touchSlop;
	}

	/**
	 * Also reached by tapping the hint text. Without a listener, or with loading disabled, it
	 * shows the no-more state instead.
	 */
	private void loadMore() {
		if (onLoadMoreListener != null && mEnableLoadMore) {
			showLoadMore();
			setLoading(true);
			onLoadMoreListener.onLoadMore();
		} else {
			showLoadNoMore();
		}
	}

	public void setRefreshing(boolean refreshing) {
		super.setRefreshing(refreshing);
		// A refresh clears the has-more flag.
		mHasMore = false;
	}

	public void setLoading(boolean loading) {
		isLoading = loading;
		if (isLoading) {
			footerProgressBar.setVisibility(View.VISIBLE);
			footerHintText.setVisibility(View.GONE);
		} else {
			footerProgressBar.setVisibility(View.GONE);
			footerHintText.setText(R.string.footer_hint_load_normal);
			footerHintText.setVisibility(View.VISIBLE);
			// Zeroing the drag makes isPullUp fail until a new touch-down, so the scroll that
			// follows a finished load does not start another load at once.
			yDown = lastY = 0;
		}
	}

	private void showLoadMore() {
		footerView.findViewById(R.id.ll_load_more).setVisibility(View.VISIBLE);
	}

	private void hideLoadMore() {
		footerView.findViewById(R.id.ll_load_more).setVisibility(View.GONE);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	/**
	 * The idle hint appears only if a listener is already set, so call setOnLoadMoreListener
	 * first; the hint text itself is not changed here.
	 */
	public void setEnableLoadMore(boolean enableLoadMore) {
		this.mEnableLoadMore = enableLoadMore;

		if (onLoadMoreListener != null && mEnableLoadMore) {
			showLoadMore();
			footerProgressBar.setVisibility(View.GONE);
			footerHintText.setVisibility(View.VISIBLE);
		} else {
			hideLoadMore();
		}
	}

	public void setHasMore(boolean hasMore) {
		mHasMore = hasMore;
		setEnableLoadMore(hasMore);
		// setHasMore(false) both disables loading and switches the footer to the no-more text.
		if (!mHasMore) {
			showLoadNoMore();
		}
	}

	private void showLoadNoMore() {
		// The no-more text appears only when the adapter has more than one entry; otherwise the
		// whole load-more row is hidden.
		if (listView != null && listView.getAdapter() != null && listView.getAdapter().getCount() > 1) {
			showLoadMore();
			footerProgressBar.setVisibility(View.GONE);
			footerHintText.setText(R.string.footer_hint_load_no_more);
			footerHintText.setVisibility(View.VISIBLE);
		} else {
			hideLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * onScroll fires many times per gesture; canLoad's isLoading check keeps a single gesture from
	 * calling the listener more than once.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (canLoad()) {
			loadMore();
		}
	}

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

}
