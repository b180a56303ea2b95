/*
 * Serves the player's requested range with two HttpDownLoadClient threads that write into one
 * cache file. Client 0 starts at the original request, and a seek outside both clients' downloaded
 * spans restarts client 1 at the new offset, with response headers written here. Finish messages
 * from the clients are forwarded to the controller's handler, which calls switchSegment to pause
 * the current client and resume client 0. Each work tick reports the downloaded bytes of both
 * clients, summed and capped at the file size, as progress until that total reaches the size.
 */
package qsbk.app.ye.network.localproxy;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import qsbk.app.ye.network.localproxy.HttpProxyServer.HttpGetRequest;

public class HttpDownLoadReader extends HttpDownLoadTask implements Handler.Callback{
	private static final String TAG = HttpDownLoadReader.class.getSimpleName();
	
	private HttpGetRequest mRequest;
	
	private HashMap<Integer,Integer> mFileSegment = new HashMap<Integer, Integer>(10);
	/**
	 * 当前正在等待下载的请求索引。
	 */
	private int mCurrentIndex = -1;
	
	/**
	 * 当前真实运行的下载索引.
	 */
	private int mRealDownLoadIndex = -1;
	
	/**
	 * Client 0 follows the original request; client 1 is restarted for seeks outside both
	 * downloaded spans.
	 */
	private HttpDownLoadClient[] mDownLoadClient = new HttpDownLoadClient[2];
	
	//文件总大小
	private int mFileSize = 0;
	
	//当前Handler
	private Handler mInnerHandler;
	
	private Handler mLoaderHandler;
	
	/**
	 * The last byte count reported; progress is reported only when it rises.
	 */
	private int mLastProgress = 0;
	
	private final String mCachePath;
	
	/**
	 * Once set, work only updates the shared write offset.
	 */
	private boolean mCacheFinish = false;
	
	IProgressListener mProgressListener;
	
	public HttpDownLoadReader(HttpGetRequest request,String cachePath,IProgressListener listener){
		mRequest = request;
		mCachePath = cachePath;
		mProgressListener = listener;
	}
	

	/**
	 * Needs start first, because the client indexes are -1 until then.
	 */
	@Override
	public void work(HttpRingIndexInfo index) {
		// The file size is taken lazily from the current client and stays 0 until that client
		// connects.
		if(mFileSize == 0){
			mFileSize = mDownLoadClient[mCurrentIndex].getFileSize();
		}
		// Writes the current client's next write offset into the shared index before the finish
		// check, so this still happens after caching completes.
		mDownLoadClient[mCurrentIndex].updateIndex(index);
		//发送网络进度。
		if(mCacheFinish){
			return;
		}
		
		// Sums each client's downloaded span: client 0 at 0..4000 and client 1 at 6000..9000 give
		// 7000. Overlapping spans can exceed the file size, hence the cap below.
		int totalCacheSize = 0;
		HttpRingIndexInfo cacheindex = new HttpRingIndexInfo();
		for(int i = 0; i < mDownLoadClient.length;i++){
			mDownLoadClient[i].getIndex(cacheindex);
			totalCacheSize += (cacheindex.mWriteIndex - cacheindex.mReadIndex);
		}
		
		if(totalCacheSize > mFileSize){
			totalCacheSize = mFileSize;
		}
		if(mProgressListener != null && totalCacheSize > mLastProgress){
			mProgressListener.onProgressUpdate(totalCacheSize, mFileSize);
			mLastProgress = totalCacheSize;
		}
		
		// With a known size of 10000, reaching 10000 ends progress reporting.
		if(mFileSize > 0 && totalCacheSize >= mFileSize){
			mCacheFinish = true;
		}
	}

	@Override
	public void seek(HttpGetRequest request) throws Exception {
		// Replaced first because sendResponse writes through mRequest.
		mRequest = request;
		//暂停正在下载的任务。
		mDownLoadClient[mCurrentIndex].pause();
		mDownLoadClient[mRealDownLoadIndex].pause();
		
		if(mFileSize == 0){
			mFileSize = mDownLoadClient[mCurrentIndex].getFileSize();
		}
		
		// The headers come from here because client 1 is asked with sendresponse 0.
		if(request.mSocketKey != null){
			//发送请求数据长度。
			sendResponse(request);
		}
		
		//当前需要操作的索引。
		int find = -1; 
		// If client 0 holds 0..5000, a seek to 3000 resumes client 0, while a seek to 8000
		// restarts client 1 at 8000.
		for(int i = 0; i < mDownLoadClient.length;i++){
			if(mDownLoadClient[i].canProcess((int) request.mRange)){
				find = i;
				break;
			}
		}
		//如果已经有了。则继续下载。如果没有，则启动范围下载。
		if(find != -1){
			mCurrentIndex = find;
			mDownLoadClient[mCurrentIndex].continueDownLoad();
		}else{
			mCurrentIndex = 1;
			mDownLoadClient[mCurrentIndex].request(mRequest,0);
		}
		mRealDownLoadIndex = mCurrentIndex;
	}
	
	/**
	 * 接受下载完毕消息，继续处理此下载片段。
	 */
	public void switchSegment(){
		// Nothing to do when client 0 is already the one running.
		if(mRealDownLoadIndex == 0){
			return;
		}
		Log.i(TAG, "+++++++continue download++++++++");
		mDownLoadClient[mCurrentIndex].pause();
		mDownLoadClient[0].continueDownLoad();
		mRealDownLoadIndex = 0;
	}

	@Override
	public void start(Handler handler) {
		// Built on the calling thread's looper, which is the controller's when called from
		// processStart, so forwarded messages are sent from there.
		mInnerHandler = new Handler(this);
		mLoaderHandler = handler;
		//创建多个线程。
		for(int i = 0; i < mDownLoadClient.length; i++){
			mDownLoadClient[i] = new HttpDownLoadClient("RangeThread" + i,mCachePath,mInnerHandler);
			mDownLoadClient[i].start();
		}
		//设置索引列表
		mCurrentIndex = 0;
		mRealDownLoadIndex = 0;
		// Client 0 writes the server's response headers for the first request itself.
		mDownLoadClient[mCurrentIndex].request(mRequest);
	}

	@SuppressLint("NewApi")
	@Override
	public void stop() {
		// close only queues each client's stop message; quitSafely, where the API level has it,
		// lets that queued stop run before the looper ends.
		for(int i = 0; i < mDownLoadClient.length; i++){
			mDownLoadClient[i].close();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
				mDownLoadClient[i].quitSafely();
			}else {
				mDownLoadClient[i].quit();
			}
		}
	}
	
	/**
	 * 当前是否缓存完毕。
	 * @return 真表示缓存完毕。
	 */
	public boolean cacheComplete(){
		// Judged on client 0 alone: with size 10000 the cache is complete once its write offset
		// reaches 10000, whatever client 1 holds.
		boolean fin = false;
		int filesize = mDownLoadClient[0].getFileSize();
		if(filesize > 0){
			HttpRingIndexInfo index = new HttpRingIndexInfo();
			mDownLoadClient[0].getIndex(index);
			if(index.mWriteIndex >= mDownLoadClient[0].getFileSize()){
				fin = true;
			}
		}
		return fin;
	}

	/**
	 * Forwards only the message code to the controller and returns false when no controller
	 * handler is set.
	 */
	@Override
	public boolean handleMessage(Message message) {
		boolean handle = false;
		if(mLoaderHandler != null){
			mLoaderHandler.sendEmptyMessage(message.what);
			handle = true;
		}
		return handle;
	}
	
	private void sendResponse(HttpGetRequest request){
		StringBuilder sb = new StringBuilder();
    	//status line
		sb.append("HTTP/1.1 206 Partial Content\r\n");
    	//header
    	sb.append("Accept-Ranges: bytes\r\n");
    	sb.append("Access-Control-Allow-Origin: *\r\n");
    	sb.append("Access-Control-Max-Age: 2592000\r\n");
    	sb.append("Age: 1\r\n");
    	sb.append("Cache-Control: public, max-age=31536000\r\n");
    	sb.append("Connection: keep-alive\r\n");
    	sb.append("Content-Disposition: inline; filename=\"xxxx.mp4\"\r\n");
    	// Length and range follow from the known size: size 10000 and offset 3000 give
    	// Content-Length 7000 and "bytes 3000-9999/10000".
    	sb.append("Content-Length: ").append(mFileSize - request.mRange).append("\r\n");
    	sb.append("Content-Range: bytes ").append(request.mRange)
      	  .append("-")
      	  .append(mFileSize - 1)
      	  .append("/").append(mFileSize).append("\r\n");
    	sb.append("Content-Transfer-Encoding: binary\r\n");
    	sb.append("Content-Type: video/mp4\r\n");
    	sb.append("Date: Sun, 05 Jul 2015 14:04:16 GMT\r\n");
    	sb.append("ETag: \"FqcHGDgUgygTaNvb7b9-_pfGq2oB\"\r\n");
    	sb.append("Server: nginx/1.4.4\r\n");
    	sb.append("X-Android-Received-Millis: 1436176317467\r\n");
    	sb.append("X-Android-Response-Source: NETWORK 206\r\n");
    	sb.append("X-Android-Sent-Millis: 1436176317368\r\n");
    	sb.append("X-Via: 1.1 czdx88:8106 (Cdn Cache Server V2.0), 1.1 huizhou23:6 (Cdn Cache Server V2.0)\r\n");
    	sb.append("Connection: close").append("\r\n");
    	sb.append("\r\n");
    	try {
			mRequest.write(sb.toString().getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
