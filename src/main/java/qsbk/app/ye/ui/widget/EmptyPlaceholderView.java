/*
 * Fills a LinearLayout from the item_empty layout and drives a placeholder for empty or failed
 * list states: an image, a message and an optional click row that calls back to an
 * OnEmptyClickListener. The setEmptyContent overloads all end in the six-argument form, filling in
 * default drawables and strings. setNetworkErrorContent picks between the placeholder, a toast and
 * a Crouton from the error code and whether content is already shown. The view must be set up by
 * its constructor before any setter, since each setter uses the child views found there.
 */
package qsbk.app.ye.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import qsbk.app.ye.R;
import qsbk.app.ye.util.ToastUtil;

public class EmptyPlaceholderView extends LinearLayout {
    private ImageView ivPlaceHolder;
    private TextView tvPlaceHolder;
    private TextView tvPlaceHolderClick;
    /**
     * Starts at whatever visibility item_empty gives it; only showBottomPlaceholder changes it,
     * and nothing here hides it again.
     */
    private View mBottomPlaceholder;
    private LinearLayout llEmpty;

    public EmptyPlaceholderView(Context context) {
        this(context, null);
    }

    public EmptyPlaceholderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyPlaceholderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // All three constructors end here, so the child fields are set before any public method
        // can run.
        initWidget(context);
    }

    private void initWidget(Context context) {
        // Passing this as the root attaches the inflated children to this view, so parent is this
        // layout and the lookups search those children.
        View parent = View.inflate(context, R.layout.item_empty, this);
        llEmpty = (LinearLayout) parent.findViewById(R.id.ll_empty);
        ivPlaceHolder = (ImageView) parent.findViewById(R.id.iv_placeholder);
        tvPlaceHolder = (TextView) parent.findViewById(R.id.tv_placeholder);
        tvPlaceHolderClick = (TextView) parent.findViewById(R.id.tv_placeholder_click);
        mBottomPlaceholder = parent.findViewById(R.id.empty_placeholder);
    }

    public void showBottomPlaceholder() {
        mBottomPlaceholder.setVisibility(VISIBLE);
    }

    public void setEmptyContent(boolean hasContent) {
        setEmptyContent(hasContent, null);
    }

    public void setEmptyContent(OnEmptyClickListener listener) {
        setEmptyContent(false, listener);
    }

    public void setEmptyContent(boolean hasContent,
                                final OnEmptyClickListener listener) {
        setEmptyContent(hasContent, R.drawable.ic_empty, R.string.empty, listener);
    }

    public void setEmptyContent(int imgResId, int textResId) {
        setEmptyContent(imgResId, textResId, null);
    }

    public void setEmptyContent(boolean hasContent, int imgResId, int textResId) {
        setEmptyContent(hasContent, imgResId, textResId, null);
    }

    public void setEmptyContent(int imgResId, int textResId, final OnEmptyClickListener listener) {
        setEmptyContent(false, imgResId, textResId, listener);
    }

    public void setEmptyContent(boolean hasContent, int imgResId, int textResId, final OnEmptyClickListener listener) {
        setEmptyContent(hasContent, imgResId, textResId, R.drawable.ic_empty_refresh, R.string.empty_click_refresh, listener);
    }

    public void setEmptyContent(int imgResId, int textResId, int clickImgResId, int clickTextResId, final OnEmptyClickListener listener) {
        setEmptyContent(false, imgResId, textResId, clickImgResId, clickTextResId, listener);
    }

    /**
     * When hasContent is true the whole view is hidden and the resource ids and listener are
     * ignored. For example, setEmptyContent(false) reaches here with ic_empty, empty and a null
     * listener, so the image and text are shown with no click row.
     */
    public void setEmptyContent(boolean hasContent, int imgResId, int textResId, int clickImgResId, int clickTextResId, final OnEmptyClickListener listener) {
        if (hasContent) {
            hide();
        } else {
            show();
            ivPlaceHolder.setImageResource(imgResId);
            tvPlaceHolder.setText(textResId);
            // Clearing the listener as well as hiding the row means a view reused after an earlier
            // call with a listener does not keep the old callback.
            if (listener == null) {
                tvPlaceHolderClick.setVisibility(GONE);
                tvPlaceHolderClick.setOnClickListener(null);
            } else {
                tvPlaceHolderClick.setVisibility(VISIBLE);
                tvPlaceHolderClick.setText(clickTextResId);
                // Only the right-hand slot gets clickImgResId, so the icon sits after the click
                // text.
                tvPlaceHolderClick.setCompoundDrawablesWithIntrinsicBounds(0, 0, clickImgResId, 0);//上下左右四个位置,0代表空过
                tvPlaceHolderClick.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onEmptyClick(v);
                    }
                });
            }
        }
    }

    /**
     * Decides in this order: with no content, a network error fills the placeholder and any other
     * error only shows a toast; with content, the placeholder is left alone and the error goes to
     * a Crouton or a toast.
     */
    public void setNetworkErrorContent(Activity activityContext, boolean hasContent, int errorCode, String errMsg, int rootLayoutResId, final OnEmptyClickListener listener) {
        boolean isNetworkError = isNetworkError(errorCode);
        // A null or empty errMsg falls back to the request_failed string, so the toasts below
        // always have text.
        if (TextUtils.isEmpty(errMsg)) {
            errMsg = activityContext.getString(R.string.request_failed);
        }

        if (!hasContent) {
            // For a non-network error with no content, visibility is left unchanged, so the view
            // keeps whatever state an earlier call gave it.
            if (!isNetworkError) {
                ToastUtil.Short(errMsg);
            } else {
                show();
                ivPlaceHolder.setImageResource(R.drawable.ic_empty_network_error);
                tvPlaceHolder.setText(R.string.empty_network_error);

                if (listener == null) {
                    tvPlaceHolderClick.setVisibility(GONE);
                    tvPlaceHolderClick.setOnClickListener(null);
                } else {
                    tvPlaceHolderClick.setVisibility(VISIBLE);
                    tvPlaceHolderClick.setText(R.string.empty_click_refresh);
                    tvPlaceHolderClick.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_empty_refresh, 0);//上下左右四个位置,0代表空过
                    tvPlaceHolderClick.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onEmptyClick(v);
                        }
                    });
                }
            }
        } else {
            // The Crouton is shown inside the view group with id rootLayoutResId, so it is used
            // only when that id is positive. A non-network error, or an id of 0, falls back to a
            // toast with errMsg.
            if (isNetworkError && rootLayoutResId > 0) {
                Crouton.makeText(activityContext, R.string.network_error, Style.ALERT, rootLayoutResId).show();
            } else {
                ToastUtil.Short(errMsg);
            }
        }
    }

    /**
     * 判断错误码是否为网络错误
     */
    private boolean isNetworkError(int errCode) {
        // Only the code -101 counts as a network error; every other code returns false.
        switch (errCode) {
            case -101:
                return true;
            default:
                return false;
        }
    }

    /**
     * Does not call show(), and it leaves the image GONE: later setEmptyContent calls set the
     * image resource but never its visibility.
     */
    public void setOnlyEmptyTextContent(int textResId) {
        ivPlaceHolder.setVisibility(GONE);
        tvPlaceHolder.setText(textResId);
    }

    public void setMarginTop(int marginTop) {
        llEmpty.setGravity(Gravity.CENTER_HORIZONTAL);
        // LayoutParams resolves to LinearLayout.LayoutParams here, so the cast needs llEmpty's
        // parent to give it that type. The same value goes on top and bottom, so a marginTop of 40
        // adds 40 pixels on each side.
        LayoutParams layoutParams = (LayoutParams) llEmpty.getLayoutParams();
        layoutParams.topMargin = marginTop;
        layoutParams.bottomMargin = marginTop;
        llEmpty.setLayoutParams(layoutParams);
    }

    /**
     * 显示
     */
    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * 隐藏
     */
    public void hide() {
        setVisibility(GONE);
    }

    public boolean isVisible() {
        // INVISIBLE and GONE both return false.
        return getVisibility() == VISIBLE;
    }

    /**
     * 空布局点击事件
     */
    public interface OnEmptyClickListener {
        /**
         * 点击
         */
        void onEmptyClick(View v);
    }
}
