/*
 * Generic bridge between a model that does the work and a UI Handler. execute starts the model's
 * dealData unless a task is already marked running, and the IModelListener callbacks turn results
 * into Handler messages whose what is one of the MSG_ constants and whose arg1 is the caller's
 * flag, so one Handler can tell several controllers apart. Success and failure both clear the
 * running mark. release detaches the listener and drops the handler and model, so it must be the
 * last call made on a controller.
 */
package qsbk.app.ye.controller;

import android.os.Handler;
import android.os.Message;

import qsbk.app.ye.model.BaseModel;
import qsbk.app.ye.model.BaseValueObject;
import qsbk.app.ye.model.IModelListener;

public class BaseController<V extends BaseValueObject, M extends BaseModel<V>> implements IModelListener<V> {
	public static final int MSG_SUCCESSED = 1;
	public static final int MSG_FAILED = 2;
	public static final int MSG_PROGRESS_UPDATED = 3;

	protected M mModel;
	protected Handler mUiHandler;
	protected int mFlag;
	private volatile boolean isRunning = false;

	public BaseController(Handler handler, int flag, M model) {
		mUiHandler = handler;
		mFlag = flag;
		mModel = model;
		// Registering here means every subclass receives model callbacks as soon as it is
		// constructed.
		mModel.addListener(this);
	}

	public synchronized boolean isTaskRunning() {
		return isRunning;
	}

	public void execute() {
		if (false == isRunning) {
			setTaskStatus(true);
			mModel.dealData();
		}
	}

	public void release() {
		mModel.removeListener();
		mUiHandler = null;
		mModel = null;
	}

	@Override
	public void onModelSuccessed(BaseValueObject value) {
		setTaskStatus(false);
		if (null == mUiHandler) {
			mModel.removeListener();
		} else {
			Message msg = new Message();
			msg.what = MSG_SUCCESSED;
			msg.obj = value;
			msg.arg1 = mFlag;
			mUiHandler.sendMessage(msg);
		}
	}

	@Override
	public void onModelFailed(int status, String msg) {
		setTaskStatus(false);
		if (null == mUiHandler) {
			mModel.removeListener();
		} else {
			Message message = new Message();
			message.what = MSG_FAILED;
			message.obj = msg;
			message.arg1 = mFlag;
			// Failure messages carry the status code in arg2 and the error text in obj.
			message.arg2 = status;
			mUiHandler.sendMessage(message);
		}
	}

	@Override
	public void onProgressUpdated(long currentProgress, long totalProgress) {
		if (mUiHandler != null && 0 != totalProgress) {
			Message msg = new Message();
			msg.what = MSG_PROGRESS_UPDATED;
			// Percentage is computed in long before narrowing: current 30 of total 120 gives obj
			// 25, arg1 30, arg2 120; a zero total is skipped above to avoid dividing by zero.
			msg.obj = (int) (currentProgress * 100 / totalProgress);
			msg.arg1 = (int) currentProgress;
			msg.arg2 = (int) totalProgress;
			mUiHandler.sendMessage(msg);
		}
	}

	private synchronized void setTaskStatus(boolean running) {
		isRunning = running;
	}

}
