/*
 * Inflates the layout in onCreateView and then runs initView before initData, so initData can use
 * views that initView found. Controller replies reach mHandler and go to getDataSuccessed or
 * getDataFailed before handleOtherThings; onDestroy drops any messages still queued.
 */
package qsbk.app.ye.ui.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import qsbk.app.ye.controller.BaseController;

/**
 * Fragment counterpart of BaseActivity: inflates getLayoutId(), then runs initView and initData,
 * and routes controller messages through mHandler the same way.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Null until onCreateView runs, and findViewById returns null until then.
     */
    private View mRootView;

    /**
     * A field initialiser, so the handler exists before onAttach.
     */
    protected Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // For codes 1 and 2, arg1 is the request code.
            switch (msg.what) {
            case BaseController.MSG_SUCCESSED:
                getDataSuccessed(msg.arg1, msg.obj);
                break;
            case BaseController.MSG_FAILED:
                // Only the three-argument getDataFailed is called from here, with arg2 as the
                // error code.
                getDataFailed(msg.arg1, msg.arg2, (String) msg.obj);
                break;
            }
            // Runs for every message, including codes 1 and 2 after their hook.
            handleOtherThings(msg);
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(getLayoutId(), container, false);
        initView();
        initData();
        return mRootView;
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    protected View findViewById(int id) {
        return mRootView != null ? mRootView.findViewById(id) : null;
    }

    protected void getDataSuccessed(int what, Object obj) {

    }

    protected void getDataFailed(int what, String message) {

    }

    protected void getDataFailed(int what, int error, String message) {

    }

    protected void handleOtherThings(Message msg) {

    }

    @Override
    public void onDestroy() {
        // Drops queued controller replies, so none reaches the hooks after the fragment is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
