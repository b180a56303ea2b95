/*
 * Downloads one HTTP range of a video into a cache file on its own looper thread. Callers must
 * call start first, because it creates the inner handler. request then queues MESSAGE_START, which
 * opens the upstream connection, may write the response headers back to the player, and sets the
 * write indexes to the requested offset. MESSAGE_WORK steps then copy the body into the file at
 * that offset and reschedule themselves until the range or stream ends, when MESSAGE_FINISH goes
 * to the handler given at construction. close queues MESSAGE_STOP, which releases the stream,
 * connection manager and file, while callers on other threads read the indexes and steer the loop
 * through pause and continueDownLoad.
 */
package qsbk.app.ye.network.localproxy;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

import qsbk.app.ye.network.localproxy.HttpProxyServer.HttpGetRequest;
import qsbk.app.ye.util.LogUtils;

/**
 * 下载请求数据下载类
 *
 */
public class HttpDownLoadClient extends HttpHandlerThread implements Handler.Callback{
	private final static String TAG = HttpDownLoadClient.class.getSimpleName();
	
	/**
	 * thread status
	 */
	private static final int STATUS_IDLE = -1;
	private static final int STATUS_CONNECTED = 0;//已经连接
	private static final int STATUS_FAILED = 1;
	private static final int STATUS_STOP = 2;
	
	/**
	 * download status
	 */
	private static final int DOWN_CONNECTED = 1;//已经连接
	private static final int DOWN_PAUSE = 3;
	
	
	/**
	 * message type
	 */
	private static final int MESSAGE_START = 1;
	private static final int MESSAGE_WORK = 2;
	private static final int MESSAGE_STOP = 3;
	
	/**
	 * Handler on this client's own looper; it is null until start, so request and close must be
	 * called after start.
	 */
	private Handler mInnerHandler;
	
	/**
	 * Receives MESSAGE_FINISH when the range or stream ends; when null, nothing is sent.
	 */
	private final Handler mHandler;//发送下载完成消息
	
	/**
	 * Gates rescheduling: work steps repeat only while the status is STATUS_CONNECTED.
	 */
	private int mStatus = STATUS_IDLE;
	
	/**
	 * Set by pause and continueDownLoad from the caller's thread and read by the work loop; its
	 * value also sets the delay between steps.
	 */
	private int mDownLoadStatus = DOWN_CONNECTED;
	
	private ClientConnectionManager mClientConnManager;
	/**
	 * current request.
	 */
	private HttpGetRequest mRequest;
	
	/**
	 * Each read takes at most this many bytes, 65535.
	 */
	private byte[] mBuffer = new byte[65535];
	
	/**
	 * The content length plus the requested offset, so offset 1000 with 9000 bytes left gives
	 * 10000; when headers go back to the player it becomes the total after the slash in
	 * Content-Range. An unknown length (-1) from offset 0 gives -1.
	 */
	private int mFileSize;
	
	private int mContentSize;
	
	/**
	 * current download stream.
	 */
	private InputStream mInputStream;
	/**
	 * current cache
	 */
	private int mWriteStartIndex = 0;
	/**
	 * Start is the offset where the current range began and current is the next offset to write.
	 * End is set only on the first successful connect, while it is still 0, and is kept across
	 * later requests.
	 */
	private int mWriteEndIndex = 0;
	private int mWriteCurrentIndex = 0;
	
	private RandomAccessFile mFile;
	
	public HttpDownLoadClient(String threadName,String cachepath,Handler handler) {
		super(threadName);
		mHandler = handler;
		try {
			// Opens or creates the cache file for reading and writing; on failure mFile stays null
			// and every request then fails.
			mFile = new RandomAccessFile(cachepath,"rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops queued work steps so the stop is handled next; the release itself runs on this
	 * client's thread in processClose.
	 */
	public void close(){
		mInnerHandler.removeMessages(MESSAGE_WORK);
		mInnerHandler.sendEmptyMessage(MESSAGE_STOP);
	}
	
	/**
	 * Fills only the write offset and leaves the caller's read offset untouched.
	 */
	public void updateIndex(HttpRingIndexInfo index){
		index.mWriteIndex = mWriteCurrentIndex;
	}
	
	/**
	 * Reports the span as read = range start and write = next offset, so write minus read is the
	 * number of bytes downloaded for the current range.
	 */
	public void getIndex(HttpRingIndexInfo index){
		index.mReadIndex = mWriteStartIndex;
		index.mWriteIndex = mWriteCurrentIndex;
	}
	
	/**
	 * True when pos lies in the downloaded span, including the next write offset, and a connection
	 * manager exists. The manager is set on every request attempt and cleared on close. With span
	 * 0..5000, positions 3000 and 5000 pass but 5001 does not.
	 */
	public boolean canProcess(int pos){
		return mClientConnManager != null && pos >= mWriteStartIndex && pos <= mWriteCurrentIndex;
 	}
	
	/**
	 * 暂停下载。
	 */
	public void pause(){
		// Only sets a flag: the running step stops at its next loop check, and later steps poll
		// every 30 ms.
		mDownLoadStatus = DOWN_PAUSE;
	}
	
	/**
	 * 继续下载。
	 */
	public void continueDownLoad(){
		mDownLoadStatus = DOWN_CONNECTED;
	}
	
	/**
	 * get current download file't total file size .
	 * @return 返回当前下载文件的总大小。
	 */
	public int getFileSize(){
		return mFileSize;
	}
	
	private void setStatus(int status){
		if(mStatus != status){
			mStatus = status;
		}
	}
	
	/**
	 * Schedules the next step at startTime + delayTime, or at once if that time has passed.
	 * Nothing is scheduled unless the client is connected, which ends the loop after a failure or
	 * close.
	 */
	private void repeatWorkMessage(long startTime,long delayTime){
		if(mStatus != STATUS_CONNECTED){
			return;
		}
		long dis = startTime + delayTime - SystemClock.elapsedRealtime();
		if(dis <= 0){
			mInnerHandler.sendEmptyMessage(MESSAGE_WORK);
		}else{
			mInnerHandler.sendEmptyMessageDelayed(MESSAGE_WORK, dis);
		}
	}
	
	/**
	 * Closes any earlier stream and shuts down its connection manager first, so a new range
	 * replaces the old connection on this client.
	 */
	private void processRequest(HttpGetRequest request,int sendresponse){
		if(request == null){
			return;
		}
		// Set before connecting because createHttpConnect reads its range and writes headers
		// through it.
		mRequest = request;
		if(mInputStream != null){
			try {
				mInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mInputStream = null;
		}
		if(mClientConnManager != null ){
			mClientConnManager.shutdown();
			mClientConnManager = null;
		}
		// Without the cache file nothing read could be kept, so the request fails.
		if(mFile == null || !createHttpConnect(request,sendresponse)){
			setStatus(STATUS_FAILED);
		}else{
			setStatus(STATUS_CONNECTED);
			// Clears a pause so the new range starts streaming at once.
			mDownLoadStatus = DOWN_CONNECTED;
			mInnerHandler.sendEmptyMessage(MESSAGE_WORK);
		}
	}
	
	/**
	 * Forwards the player's URI and all its headers, including Range, to the server. Returns false
	 * when there is no response, no status line, no body, or a status from 400 to 999.
	 */
	private boolean createHttpConnect(HttpGetRequest request,int sendresponse){
		HttpRequest httprequest = request.getRequest();
		String uri = httprequest.getRequestLine().getUri();
		// A new connection manager per request, registered for plain http on port 80. It is stored
		// in the field before the request runs, so processRequest and processClose can shut it
		// down.
		DefaultHttpClient defaultclient = new DefaultHttpClient(new BasicHttpParams());      
        SchemeRegistry schemeRegistry = new SchemeRegistry(); 
        Scheme scheme = new Scheme("http", PlainSocketFactory.getSocketFactory(), Config.HTTP_PORT); 
        schemeRegistry.register(scheme);
        mClientConnManager = new ThreadSafeClientConnManager(defaultclient.getParams(), schemeRegistry); //线程安全的管理
        DefaultHttpClient httpClient = new DefaultHttpClient(mClientConnManager, defaultclient.getParams());
        
		HttpGet httpget = new HttpGet(uri);
	    Header[] headers = httprequest.getAllHeaders(); 
	    // Copies every header from the player's request, so its Range asks the server for the same
	    // offset.
	    for (Header h : headers) { 
	    	httpget.addHeader(h); 
		} 
	    
	    HttpResponse response = null;
	    // Protocol and IO errors are only logged; the response stays null and the method returns
	    // false below.
	    try {
	    	long starttime = SystemClock.elapsedRealtime();
			response = httpClient.execute(httpget);
			LogUtils.d(TAG, "request from " + request.mRange + " cost time " + (SystemClock.elapsedRealtime() - starttime) + " Thread id " + Thread.currentThread().getId());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    if(response == null || response.getEntity() == null){
	    	Log.e(TAG, "realResponse is error.");
	    }else{
	    	try {
	    		mInputStream = response.getEntity().getContent();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    
	    if(response == null || response.getStatusLine() == null || response.getEntity() == null){
	    	return false;
	    }
	    
	    int statuscode = response.getStatusLine().getStatusCode();
	    // For example, 404 or 503 fails, while 200 or 206 continues.
	    if(statuscode >= 400 && statuscode < 1000){
	    	return false;
	    }
     
	    mFileSize = (int) response.getEntity().getContentLength();
	    mFileSize += mRequest.mRange;
	    
	    // Headers go back to the player only when it has a socket and sendresponse is 1; the
	    // reader's seek passes 0 and writes its own headers.
	    if(mRequest.mSocketKey != null && sendresponse == 1){
	    	StringBuilder sb = new StringBuilder();
	    	//status line
	    	sb.append(response.getStatusLine().toString()).append("\n");
	    	
	    	headers = response.getAllHeaders();
	    	for(Header h : headers){
	    		String name = h.getName();
	    		// The total after the slash sets the file size: for "bytes 1000-9999/10000" and
	    		// range 1000, the header written is "bytes 1000-9999/10000" and the size becomes
	    		// 10000.
	    		if(name.startsWith("Content-Range")){
	    			String value = h.getValue();
	    			int index = value.indexOf('/');
	    			if(index > 0){
	    				mContentSize = Integer.parseInt(value.substring(index + 1));
	    				mFileSize = mContentSize;
	    			}
	    			sb.append("Content-Range: bytes ").append(request.mRange).append("-").append(mContentSize - 1).append('/').append(mContentSize).append("\r\n");
	    		}else{
	    			sb.append(name).append(": ").append(h.getValue()).append("\r\n");
	    		}
	    	}
	    	sb.append("\r\n");
	    	try {
				mRequest.write(sb.toString().getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    // The write span restarts at the requested offset.
	    mWriteStartIndex = (int) mRequest.mRange;
	    mWriteCurrentIndex = mWriteStartIndex;
	    if(mWriteEndIndex == 0){
	    	mWriteEndIndex = mFileSize;
	    }
	    
	    try {
			// Sizing the file to its full length lets each range be written in place at its own
			// offset. The seek puts the write pointer at the range start to match
			// mWriteCurrentIndex. Errors here are only logged.
			mFile.setLength(mFileSize);
			mFile.seek(mRequest.mRange);
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return true;
	}
	
	/**
	 * Reads for at most 400 ms per step, then yields so start and stop messages on this looper get
	 * handled. It leaves early when paused, at the end of the range or stream, or on a read error.
	 */
	private void processDownLoad(){
		if(mInputStream != null){
			long startTime = SystemClock.elapsedRealtime();
			do{
				if(mDownLoadStatus != DOWN_CONNECTED){
					break;
				}
				if(SystemClock.elapsedRealtime() - startTime >= 400){
					break;
				}
				// Never asks for bytes past mWriteEndIndex. An unknown end (-1, no content length)
				// reads whole buffers until the stream ends.
				int needsize = mWriteEndIndex - mWriteCurrentIndex;
				// For example, end 10000 with current 9990 asks for 10 bytes, while current 0 asks
				// for a full 65535.
				if(needsize > mBuffer.length || mWriteEndIndex < 0){
					needsize = mBuffer.length;
				}
				try {
					int size = mInputStream.read(mBuffer, 0, needsize);
					if(size >= 0){
						// Each write moves the file pointer forward in step with
						// mWriteCurrentIndex.
						mFile.write(mBuffer,0,size);
						mWriteCurrentIndex += size;
					}
					// Reaching the end of the stream, or of a known range, sends MESSAGE_FINISH and
					// drops the stream, which ends this client's work loop.
					if(size < 0 || mWriteEndIndex >= 0 && mWriteCurrentIndex >= mWriteEndIndex){
						if(mHandler != null){
							mHandler.sendEmptyMessage(HttpDownLoadController.MESSAGE_FINISH);
						}
						mInputStream.close();
						mInputStream = null;
						break;
					}
					
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}while(true);
			// The next step comes after the status times 10 ms: 10 ms while connected and 30 ms
			// while paused. While paused, each step breaks at once and only polls the flag.
			repeatWorkMessage(SystemClock.elapsedRealtime(),mDownLoadStatus * 10L);
		}
	}
	
	/**
	 * Runs on this client's thread. Afterwards the file is null, so any later request fails, and
	 * the idle status stops every step from rescheduling.
	 */
	private void processClose(){
		mInnerHandler.removeMessages(MESSAGE_WORK);
		if(mInputStream != null){
			try {
				mInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mInputStream = null;
		}
		if(mClientConnManager != null ){
			mClientConnManager.shutdown();
			mClientConnManager = null;
		}
		if(mFile != null){
			try {
				mFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mFile = null;
		}
		setStatus(STATUS_IDLE);
	}
	
	/**
	 * The inner handler exists only after this, so request and close must come after it.
	 */
	@Override
	public void start() {
		super.start();
		mInnerHandler = new Handler(getLooper(), this);
	}

	/**
	 * This form writes the server's response headers back to the player.
	 */
	void request(HttpGetRequest request){
		request(request,1);
	}
	
	/**
	 * Drops queued steps of the old range before queuing the start, so processRequest runs before
	 * any further work on this client.
	 */
	void request(HttpGetRequest request,int sendresponse){
		mInnerHandler.removeMessages(MESSAGE_WORK);
		Message m = mInnerHandler.obtainMessage(MESSAGE_START, request);
		m.arg1 = sendresponse;
		mInnerHandler.sendMessage(m);
	}

	/**
	 * Unknown message codes return false.
	 */
	@Override
	public boolean handleMessage(Message message) {
		boolean handle = false;
		switch(message.what){
		case MESSAGE_START:
			processRequest((HttpGetRequest)message.obj,message.arg1);
			handle = true;
			break;
		case MESSAGE_WORK:
			processDownLoad();
			handle = true;
			break;
		case MESSAGE_STOP:
			processClose();
			handle = true;
			break;
		}
		return handle;
	}

}
