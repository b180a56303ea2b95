/*
 * Base for every model. A subclass implements dealData and starts a load through dealFromNet,
 * dealFromSDCard or dealFromDB, and this class listens to that source. A network response is
 * parsed into the value object given to the constructor. The subclass hook runs next, and then the
 * single registered listener gets either success or a failure code. Local and database work runs
 * on a static thread pool shared by all models. A flag records a network success so that a later
 * local or database success, such as the cache write that follows a fetch, does not notify the
 * listener a second time.
 */
package qsbk.app.ye.model;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import qsbk.app.ye.database.BaseDataProvider;
import qsbk.app.ye.database.IDBListener;
import qsbk.app.ye.localization.BaseLocalAction;
import qsbk.app.ye.localization.ILocalListener;
import qsbk.app.ye.localization.LocalTask;
import qsbk.app.ye.network.BaseReqAction;
import qsbk.app.ye.network.HttpTask;
import qsbk.app.ye.network.IReqActionListener;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.NetworkUtils;

public abstract class BaseModel<V extends BaseValueObject> implements
        IReqActionListener, ILocalListener, IDBListener {

    private static final String TAG = "ModelBase";
    /**
     * The pool is shared by every model: 5 core threads, up to 10 threads, idle extras stop after
     * 500 ms, and the queue holds 3 tasks. When all threads are busy and the queue is full, the
     * oldest queued task is discarded without running.
     */
    private static ThreadPoolExecutor sPoolExecutor = new ThreadPoolExecutor(5,
            10, 500, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(3),
            new ThreadPoolExecutor.DiscardOldestPolicy());

    private BaseReqAction mReqAction;
    private BaseLocalAction mLocalAction;
    private BaseDataProvider mDataProvider;
    protected IModelListener<V> mListener;

    private V mValue;
    /**
     * Set to false when a request starts and to true once its response arrives, even if parsing
     * then fails. While it is true, local and database successes do not reach the listener.
     */
    private boolean mIsSuccesInNet = false;

    public BaseModel(V value) {
        mValue = value;
    }

    /**
     * 获取数据后处理,只会在联网获取数据后调用
     */
    public void doAfterNetSuccess(V value) {

    }

    /**
     * 联网失败后调用
     */
    public void doAfterNetFailed() {

    }

    /**
     * 本地数据获取成功
     */
    public void doAfterSdSuccess(V value) {

    }

    /**
     * 本地数据获取失败
     */
    public void doAfterSdFailed(String err) {
        // -4 is the code reported for a local storage failure; overrides in subclasses must call
        // super to keep this report.
        if (mListener != null) {
            mListener.onModelFailed(-4, err);
        }
    }

    /**
     * 本地数据获取成功
     */
    public void doAfterDBSucess(V value) {

    }

    public void doAfterDBFailed() {
        if (mListener != null) {
            // -3 reports a database failure, always with an empty message.
            mListener.onModelFailed(-3, "");
        }
    }

    public void addListener(IModelListener<V> listener) {
        mListener = listener;
    }

    public void removeListener() {
        mListener = null;
    }

    /**
     * 具体处理过程由子类实现
     */
    public abstract void dealData();

    /**
     * 开始联网获取数据
     */
    protected void dealFromNet(BaseReqAction reqAction) {
        if (reqAction != null) {
            // 注册网络请求监听
            mIsSuccesInNet = false;
            mReqAction = reqAction;
            mReqAction.addReqListener(this);
            // 检查联网信息
            if (NetworkUtils.getInstance().isNetworkAvailable()) {
                HttpTask.getInstance().request(mReqAction);
            } else {
                // -101 means no network. The failure path runs at once on the caller's thread, and
                // no request is sent.
                onFailInNet(-101,
                        "网络异常，请检查你的网络连接");
            }
        }
    }

    /**
     * 本地数据加载，主要由子类来处理 具体处理过程由子类实现
     */
    protected void dealFromDB(BaseDataProvider dataProvider) {
        this.mDataProvider = dataProvider;
        mDataProvider.addDBListener(this);
        sPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mDataProvider.execute();
            }
        });

    }

    /**
     * 本地数据加载，主要由子类来处理 具体处理过程由子类实现
     */
    protected void dealFromSDCard(BaseLocalAction localAction) {
        mLocalAction = localAction;
        mLocalAction.addLocalListener(this);
        // LocalTask dispatches on the action code already set on localAction, so callers must set
        // it (for example ACTION_WRITE) before this call.
        sPoolExecutor.execute(new LocalTask(mLocalAction));
    }

    @Override
    public void onSuccessInNet(String response) {
        boolean isSuccess = true;
        mIsSuccesInNet = true;
        try {

            if (mValue != null) {
                // Parsing fills the existing value object in place. An exception from parsing or
                // from the subclass hook turns into failure code -2 below.
                mValue.parseJson(response);
            }
            doAfterNetSuccess(mValue);
        } catch (Exception e) {
            isSuccess = false;
            LogUtils.e(TAG, e.getMessage());
        } finally {
            if (mListener != null) {
                if (isSuccess) {
                    mListener.onModelSuccessed(mValue);
                } else {
                    mListener.onModelFailed(-2, "json解析异常...");
                }
            }
            // This runs in finally, so the request drops its listener whether parsing succeeded or
            // failed.
            mReqAction.removeListener();

        }

    }

    @Override
    public void onFailInNet(int errorCode, String errmsg) {
        LogUtils.d(TAG, "onFailInNet errorCode:" + errorCode + "  errmsg:"
                + errmsg);
        doAfterNetFailed();
        mReqAction.removeListener();
        if (mListener != null) {
            mListener.onModelFailed(errorCode, errmsg);
        }
    }

    @Override
    public void onProgressUpdateInNet(long progress, long totalProgress) {
    }

    @Override
    public void onSucessInSdcard(Object value) {
        mLocalAction.removeLocalListener();
        // The local result replaces the model's value object, so a later network response is
        // parsed into that object.
        mValue = (V) value;
        doAfterSdSuccess(mValue);
        // If this model's network request has already succeeded, as when a cache write follows a
        // fetch, the listener is not told a second time.
        if (!mIsSuccesInNet) {
            if (mListener != null) {
                mListener.onModelSuccessed(mValue);
            }
        }

    }

    @Override
    public void onFailInSdcard(String err) {
        mLocalAction.removeLocalListener();
        doAfterSdFailed(err);
    }

    @Override
    public void onDBSucessed(BaseValueObject value) {
        mDataProvider.removeDBListener();
        mValue = (V) value;
        doAfterDBSucess(mValue);
        if (!mIsSuccesInNet) {
            if (mListener != null) {
                mListener.onModelSuccessed(mValue);
            }
        }

    }

    @Override
    public void onDBFailed() {
        mDataProvider.removeDBListener();
        doAfterDBFailed();
    }

}
