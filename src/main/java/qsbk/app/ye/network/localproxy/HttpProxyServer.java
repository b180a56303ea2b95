/*
 * A non-blocking local HTTP proxy front end. init opens a selector and a server channel on an
 * ephemeral port, and start runs the select loop on "proxy_thread". Accepted channels are
 * registered for reads, and each readable batch is parsed into an HttpGetRequest that keeps the
 * selection key so data can be written back. The first valid request creates the download
 * controller, and later ones reconnect it. Call init before start, getPort or getLocalUrl.
 */
package qsbk.app.ye.network.localproxy;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHttpRequest;

import qsbk.app.ye.util.LogUtils;

public class HttpProxyServer implements Runnable {

    public static final String TAG = HttpProxyServer.class.getSimpleName();
    private ServerSocketChannel serverChannel;
    private Selector selector;
    private Thread mThread;
    private HttpDownLoadController mDownLoad = null;
    IProgressListener mProgressListener;

    private int mPort;
    
	/**
	 * Checked in the select loop and in process, so requests arriving during stop are ignored.
	 */
	private boolean mThreadStartFlag = false;
	
    public boolean init() {
        boolean ret = false;
        try {
            // Create a new selector
            selector = Selector.open();
            serverChannel = ServerSocketChannel.open();
            // Port 0 lets the system choose a free port, which is read back into mPort.
            serverChannel.socket().bind(new InetSocketAddress(InetAddress.getByName(Config.LOCAL_IP_ADDRESS), 0));
            mPort = serverChannel.socket().getLocalPort();
            serverChannel.configureBlocking(false);
            serverChannel.register(selector, SelectionKey.OP_ACCEPT);
            ret = true;
        } catch (IOException e) {
            Log.e(TAG, "Proxy initialization failed.");
        }

        return ret;
    }
    
    public int getPort(){
        return mPort;
    }
    
    public void start() {
    	// The selector is null if init was never called. If init failed after opening the
    	// selector, the thread still starts.
    	if(selector != null) {
    		mThreadStartFlag = true;
    	    mThread = new Thread(this, "proxy_thread");
    	    mThread.start();
    	}
    }
    
    public String getLocalUrl(String mediaUrl){
        // The media URL becomes the path. HttpGetRequest strips the leading slash, so the path
        // /a.mp4 yields mUrl "a.mp4".
        return String.format(Locale.US, "http://127.0.0.1:%d/%s", getPort(), mediaUrl);
    }
    
    public void setProgressUpdateListener(IProgressListener listner){
    	mProgressListener = listner;
    }
    
    public void stop() {
    	mThreadStartFlag = false;
    	if(mThread != null) {
    		// Interrupting a thread blocked in select makes select return, and the loop condition
    		// then ends the thread. The join waits at most 500 ms.
    		mThread.interrupt();
    		try {
				mThread.join(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	    mThread = null;
    	    try {
    	        selector.close();
    	        serverChannel.close();
            } catch (IOException e) {
                Log.e(TAG, "Proxy cleanup failed.");
            } 
    	    
    	    if(mDownLoad != null) mDownLoad.stop();
    	}
    }
    @Override
    public void run() {
        // Wait for events
        while (!Thread.interrupted() && mThreadStartFlag) {
            try {
                selector.select();
                // Get keys
                Set<SelectionKey> keys = selector.selectedKeys();
                if (keys.isEmpty() == false) {
                    // Process each key
                    Iterator<SelectionKey> iter = keys.iterator();
                    while (iter.hasNext()) {
                        SelectionKey key = iter.next();
                        // Removes the key from the selected set so the same event is not handled
                        // again next round.
                        iter.remove();
                        if (key.isAcceptable()) {
                            accept(key);
                        }else if (key.isReadable()) {
                            try {
                                process(key);
                            } catch (IOException e) {
                            } 
                        }
                    }
                    keys.clear();
                }
            } catch (IOException e) {
                Log.e(TAG, "Proxy died.");
                Log.e(TAG, e.toString());
            }
        }
    }
    
    private void accept(SelectionKey key) throws IOException {
        // Accept
        SocketChannel channel = serverChannel.accept();
        if (channel != null) {
            channel.configureBlocking(false);
            channel.register(selector, SelectionKey.OP_READ);
        }
    }
    private String buildStringFromRequest(SelectionKey key) throws IOException {
        StringBuilder sb = new StringBuilder();
        SocketChannel channel = (SocketChannel) key.channel();

        ByteBuffer bb = ByteBuffer.allocateDirect(1024);
        bb.clear();
        int read;
        // Stops when read returns 0 (nothing more available right now) or -1 (peer closed). Bytes
        // are decoded with the platform default charset.
        while ((read = channel.read(bb)) > 0) {
            bb.flip();
            byte[] data = new byte[bb.limit()];
            bb.get(data);
            sb.append(new String(data));
            bb.clear();
        }
        // A closed peer's channel is closed, which also cancels its key, so select stops reporting it.
        if (read < 0) {
            channel.close();
        }
        return sb.toString();
    }
    private void process(SelectionKey key) throws IOException {
        String request = buildStringFromRequest(key);
        if (request == null || request.isEmpty()) return;
        HttpGetRequest r = new HttpGetRequest(key, request);
        // A request only counts once its constructor finished parsing and set mValide.
        if (r == null || r.mValide == false || !mThreadStartFlag) return;
        if(mDownLoad == null) {
        	mDownLoad = new HttpDownLoadController(r, mProgressListener);
        	mDownLoad.start();
        } else {
        	mDownLoad.reConnect(r);
        }
    }
    
    public class HttpGetRequest {
        static final int MAX_BUFFER_SIZE = 1024 * 64;
        String mUrl = null;
        String mMethod = null;
        String mUserAgent = null;
        long mRange = 0;
        long mEnd = 0;
        boolean mValide = false;
        SelectionKey mSocketKey;
        private ByteBuffer mByteBuffer = ByteBuffer.allocateDirect(MAX_BUFFER_SIZE);

        /**
         * The first line, such as "GET /x HTTP/1.1", gives method GET and mUrl "x". A blank line
         * ends the headers. The offsets 12 and 13 are the lengths of "user-agent: " and "range:
         * bytes=". For "Range: bytes=100-200", '-' is at 16 and the length is 20, so mRange is 100
         * and, since 16 < 18, mEnd is 200. For "bytes=100-", the length is 17 and mEnd stays 0.
         */
        public HttpGetRequest(SelectionKey key, String request) throws IOException {
            mSocketKey = key;
            for (String headItem : request.split("\r\n")) {
                if (TextUtils.isEmpty(headItem))
                    break;
                if (mMethod == null) {
                    mMethod = headItem.split(" ")[0];
                    mUrl = headItem.split(" ")[1].substring(1);
                    continue;
                }
                if (headItem.toLowerCase().startsWith("user-agent: ")) {
                    mUserAgent = headItem.substring(12);
                    continue;
                }
                if (headItem.toLowerCase().startsWith("range: bytes=")) {
                    int indexFrom = 13;
                    int indexTo = headItem.indexOf('-', indexFrom);
                    if (indexTo > 0) {
                        mRange = Long.parseLong(headItem.substring(indexFrom, indexTo));
                        if (indexTo < headItem.length() - 2) {
                            mEnd = Long.parseLong(headItem.substring(indexTo + 1));
                        }
                    }
                }
            }
            LogUtils.i(TAG, mMethod + " " + mUrl + "( " + mRange + ", " +mEnd + ")");
            mValide = true;
        }
        
        public void write(byte[] buffer) throws IOException {
            write(buffer, 0, buffer.length);
        }
        
        /**
         * count must be at most MAX_BUFFER_SIZE, or put overflows the buffer. The loop repeats
         * because a non-blocking channel may accept only part of the data per write.
         */
        public void write(byte[] buffer, int start, int count) throws IOException {
            mByteBuffer.clear();
            mByteBuffer.put(buffer, start, count);
            mByteBuffer.flip();
            while (mByteBuffer.hasRemaining()) {
                ((SocketChannel)mSocketKey.channel()).write(mByteBuffer);
            }
        }
        
        public void close() throws IOException {
            if(mSocketKey == null) return;
        }
       
        
        /**
         * A Range header is added only when mRange > 0. For example, mRange 100 with mEnd 0 gives
         * "bytes=100-", and a start of 0 sends no Range at all.
         */
        public HttpRequest getRequest() {
            BasicHttpRequest r = new BasicHttpRequest(mMethod, mUrl, new ProtocolVersion("HTTP", 1, 1));
            if (mRange > 0) {
                int SIZE = 20;
                StringBuilder sb = new StringBuilder(SIZE);
                sb.append("bytes=").append(mRange).append('-');
                if (mEnd > 0) {
                    sb.append(mEnd);
                }
                r.addHeader("Range", sb.toString());
            }
            if (mUserAgent != null) {
                r.addHeader("User-Agent", mUserAgent);
            }
            return r;
        }
    }

}
