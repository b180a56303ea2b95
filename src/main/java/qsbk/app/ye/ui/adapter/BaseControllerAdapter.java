/*
 * Base for list adapters that get results back from a controller: controllers post messages to
 * mHandler, and mHandler routes them by msg.what to three hooks that do nothing here. Subclasses
 * override only the hooks they need. A success passes its payload in obj, a failure passes an
 * error string, and a progress update passes two ints.
 */
package qsbk.app.ye.ui.adapter;

import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import qsbk.app.ye.controller.BaseController;

public abstract class BaseControllerAdapter extends BaseAdapter {
    /**
     * The no-Looper Handler constructor binds to the Looper of the thread that builds the adapter,
     * so the hooks run on that thread. Returning false lets Handler.handleMessage run as well.
     */
    protected Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case BaseController.MSG_SUCCESSED:
                    getDataSuccessed(msg.arg1, msg.obj);
                    break;
                case BaseController.MSG_FAILED:
                    getDataFailed(msg.arg1, (String) msg.obj);
                    break;
                case BaseController.MSG_PROGRESS_UPDATED:
                    getProgess(msg.arg1, msg.arg2);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    protected void getDataSuccessed(int flag, Object object) {
        //do nothing here
    }

    protected void getDataFailed(int flag, String errMsg) {
        //do nothing here
    }

    protected void getProgess(int progress, int totalProgress) {
        //do nothing here
    }
}
