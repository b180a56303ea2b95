/*
 * Coordinates two download tasks for one video URL on its own looper thread: a reader that serves
 * the player's requested range and a writer, both given the same cache file. start, stop and
 * reConnect only post messages, so all calls into the tasks run on that thread. After start, a
 * work message ticks each task about every 20 ms with a shared index record that holds the
 * player's read offset, and a seek updates both the tasks and that offset. MESSAGE_FINISH from a
 * reader client switches segments, and stop moves a fully cached file to the local video path and
 * ends the thread.
 */
package qsbk.app.ye.network.localproxy;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import qsbk.app.ye.network.localproxy.HttpProxyServer.HttpGetRequest;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.SdcardUtils;

/**
 * 视频下载控制类，有两个下载任务，一个下载请求数据，{@link HttpDownLoadReader},一个下载完整视频。{@link HttpDownLoadWriter}
 * 缓存完整后，将缓存文件移动到本地视频目录。
 * 
 */
public class HttpDownLoadController implements Handler.Callback {
	private final static String TAG = HttpDownLoadController.class
			.getSimpleName();

	private static final int STATUS_IDLE = -1;
	private static final int STATUS_START = 1;

	/**
	 * message for internal
	 */
	private static final int MESSAGE_START = 1;
	private static final int MESSAGE_WORK = 2;
	private static final int MESSAGE_SEEK = 3;
	private static final int MESSAGE_STOP = 4;
	
	/**
	 * message from download clients
	 */
	public static final int MESSAGE_FINISH = 10;

	/**
	 * 全局下载
	 */
	private final HttpHandlerThread mThread;

	/**
	 * Bound to mThread's looper, so every handleMessage call runs there; both tasks also receive
	 * it in start.
	 */
	private final Handler mHandler;

	private int mStatus = STATUS_IDLE;

	/**
	 * 当前所有的下载任务，有的用于下载用户所请求的数据，有的
	 * 用于后台下载完整视频文件。
	 */
	private HttpDownLoadTask[] mDownLoadTask;

	/**
	 * 当前目标文件
	 */
	private String mCacheFilePath = null;

	private HttpGetRequest mRequest;

	/**
	 * Passed to the tasks on each work tick: the controller sets the read offset and the reader's
	 * current client sets the write offset.
	 */
	private HttpRingIndexInfo mIndexInfo;

	/**
	 * Starts the thread before building the handler on its looper, and creates the buffer
	 * directory before the tasks open the cache file in start.
	 */
	public HttpDownLoadController(HttpGetRequest request, IProgressListener progressListener) {
		mThread = new HttpHandlerThread("DownLoadThread");
		mThread.start();
		mHandler = new Handler(mThread.getLooper(), this);
		mIndexInfo = new HttpRingIndexInfo();
		mRequest = request;
		mCacheFilePath = getCacheFile().getAbsolutePath();
		// 确保目录存在。
		File path = new File(Cache.getBufferDir());
		path.mkdirs();
		// 初始化下载列表
		mDownLoadTask = new HttpDownLoadTask[2];
		// The order matters: processStop and processSegmentFinish treat index 0 as the reader.
		mDownLoadTask[0] = new HttpDownLoadReader(request, mCacheFilePath, progressListener);
		mDownLoadTask[1] = new HttpDownLoadWriter(request, mCacheFilePath);
		LogUtils.i(TAG, "start download:" + request.mUrl + " to " + mCacheFilePath);
	}

	public void start() {
		mHandler.sendEmptyMessage(MESSAGE_START);
	}

	public void stop() {
		mHandler.sendEmptyMessage(MESSAGE_STOP);
	}

	public void reConnect(HttpGetRequest request) {
		Message m = mHandler.obtainMessage(MESSAGE_SEEK, request);
		mHandler.sendMessage(m);
	}

	private File getCacheFile() {
		return new File(Cache.getCacheFilePath(mRequest.mUrl));
	}

	@Override
	public boolean handleMessage(Message message) {
		boolean result = false;
		switch (message.what) {
		case MESSAGE_START:
			processStart();
			result = true;
			break;
		case MESSAGE_WORK:
			processWork();
			result = true;
			break;
		case MESSAGE_SEEK:
			processReConnect((HttpGetRequest)message.obj);
			result = true;
			break;
		case MESSAGE_STOP:
			processStop();
			result = true;
			break;
		case MESSAGE_FINISH:
			processSegmentFinish();
			result = true;
			break;
		}
		return result;
	}

	/**
	 * A failed seek in one task is logged and does not stop the other. The read offset then moves
	 * to the new range and a work tick is queued.
	 */
	private void processReConnect(HttpGetRequest request) {
		if (request == null) {
			return;
		}
		
		for(HttpDownLoadTask task : mDownLoadTask){
			try {
				task.seek(request);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		//更新需要播放的索引位置
		mIndexInfo.mReadIndex = request.mRange;
		
		//通知任务执行。
		mHandler.sendEmptyMessage(MESSAGE_WORK);
	}

	/**
	 * For example, start 1000, delay 20 and now 1015 give a 5 ms delay; if the tick took 25 ms,
	 * the message is sent at once.
	 */
	private void repeatWorkMessage(long startTime, long delayTime) {
		long dis = startTime + delayTime - SystemClock.elapsedRealtime();
		if (dis <= 0) {
			mHandler.sendEmptyMessage(MESSAGE_WORK);
		} else {
			mHandler.sendEmptyMessageDelayed(MESSAGE_WORK, dis);
		}
	}

	private void processStart() {
		for (HttpDownLoadTask task : mDownLoadTask) {
			task.start(mHandler);
		}
		mStatus = STATUS_START;
		mIndexInfo.mReadIndex = mRequest.mRange;
		mHandler.sendEmptyMessage(MESSAGE_WORK);
	}

	/**
	 * Ignored unless started. After the tasks stop, a fully cached file moves from the buffer
	 * directory to the local video path. The delete afterwards removes the cache file only if the
	 * rename failed. The controller's thread then ends.
	 */
	private void processStop() {
		LogUtils.i(TAG, "stop http download!");
		// Returns early before start or after an earlier stop.
		if (mStatus == STATUS_IDLE) {
			return;
		}
		mHandler.removeMessages(MESSAGE_WORK);
		for (HttpDownLoadTask task : mDownLoadTask) {
			task.stop();
		}
		mStatus = STATUS_IDLE;
		//如果缓冲成功，重名字
		if(((HttpDownLoadReader)mDownLoadTask[0]).cacheComplete()){
			Log.i(TAG,"+++cache complete+++");
			File file = new File(Cache.getLocalFilePath(mRequest.mUrl));
			try {
				SdcardUtils.createFolder(file.getParent());
			} catch (IOException e) {
				e.printStackTrace();
			}
			File cachefile = new File(mCacheFilePath);
			cachefile.renameTo(file);
			cachefile.delete();
			//删除缓存文件。
		}
		mThread.quit();
	}
	
	/**
	 * Fired when a reader client ends its range; the reader then resumes client 0.
	 */
	private void processSegmentFinish(){//数据加载完毕
		((HttpDownLoadReader)mDownLoadTask[0]).switchSegment();
	}
	
	/**
	 * Ticks both tasks, then clears queued ticks so at most one stays pending, such as the extra
	 * one a seek posts. While started, it queues the next tick 20 ms after this one began.
	 */
	private void processWork(){
		long startTime = SystemClock.elapsedRealtime();
		for (HttpDownLoadTask task : mDownLoadTask) {
			task.work(mIndexInfo);
		}
		
		//移除下载任务。
		mHandler.removeMessages(MESSAGE_WORK);
		
		//继续下载任务。
		if(mStatus == STATUS_START){
			repeatWorkMessage(startTime,20);
		}
	}
}
