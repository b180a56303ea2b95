/*
 * A blocking proxy for a single media URL. The player is given the URL from getLocalURL, and
 * asynStartProxy runs startProxy on its own thread. Each accepted request is parsed, forwarded to
 * the remote host, and the response header is relayed to the player. The body goes both to the
 * player and into a cache file. When a partial cache file already exists, its bytes from the
 * requested range are sent first, and the remote request is reissued starting past them. Once the
 * full length has arrived, the file moves to the local path and the cache size is checked.
 * getLocalURL must run before startProxy, because it sets remoteHost and serverAddress.
 */
package qsbk.app.ye.network.localproxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.List;

import qsbk.app.ye.localization.CacheLocalAction;
import qsbk.app.ye.localization.ILocalListener;
import qsbk.app.ye.localization.LocalTask;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.SdcardUtils;

/**
 * 本地代理
 * 
 *文件单独缓存，当前播放的文件缓存是下载，已经播放过的才会转到本地
 *已经缓存的部分音视频，会拆分成两部分读取，即本地和远程
 */
public class HttpGetProxy {
    public static final String TAG = "HttpGetProxy";
    public static final int SIZE = 1024 * 1024;

    /**
     * The partial download file at Cache.getCacheFilePath(mUrl). It is renamed to the local path
     * once complete.
     */
    private File mCacheFile;
    private FileOutputStream mCacheFileFos;
    
    private String mUrl;
    private String remoteHost;
    private int remotePort = -1;
    private int localPort;
    private String localHost;
    private SocketAddress serverAddress;

    private ServerSocket localServer = null;
    private Socket sckPlayer = null;
    private Socket sckServer = null;
    /**
     * Cleared both by release and by the first remote response data. This ends the accept loop
     * once the current connection finishes.
     */
    private volatile boolean loop = true;
    /**
     * Set only by release. The receive loop checks it after every read, and it also blocks saving
     * the file.
     */
    private volatile boolean exit = false;//强制停止
    private boolean receveAll = false;//是否全部缓存完毕
    private int mFileLength = 0;
    /**
     * Bytes delivered so far, prebuffered cache bytes included. It is compared against mFileLength
     * to detect completion.
     */
    private int mCurrentLength = 0;
    /**
     * Called without a null check during transfer, so it must be set before asynStartProxy.
     */
    private IProgressListener mProgressListener;

    public HttpGetProxy(String url, int localport) {
        try {
            mUrl = url;
            localPort = localport;
            localHost = Config.LOCAL_IP_ADDRESS;
            // The port is reused when reopened after a recent close, because setReuseAddress is
            // applied before bind.
            localServer = new ServerSocket();
            localServer.setReuseAddress(true);
            localServer.bind(new InetSocketAddress(InetAddress.getByName(localHost), localPort));

            // 创建缓存目录
            SdcardUtils.createFolder(Cache.getBufferDir());

            // 获取文件大小
            URL rurl = new URL(mUrl);
            HttpURLConnection http = (HttpURLConnection) rurl.openConnection();
            http.setConnectTimeout(10 * 1000);
            http.setReadTimeout(60 * 1000);
            // getContentLength performs the request, so this constructor does network I/O and can
            // block up to the timeouts. The result is -1 when the server sends no length, and
            // stays 0 if anything above threw. Only the length is needed, so the connection is
            // released.
            mFileLength = http.getContentLength();
            http.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void setProgressUpdateListener(IProgressListener listner){
    	mProgressListener = listner;
    }

    /**
     * 停止代理服务，强制停止
     */
    public void release() {
    	 LogUtils.d(TAG, "release");
        loop = false;
        exit = true;
        try {
            if (sckPlayer != null) {
                sckPlayer.close();
            }
            if (sckServer != null) {
                sckServer.close();
            }
            if (localServer != null) {
                localServer.close();
                localServer = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取本地代理服务url<br/>
     * 使用本地url替代视频请求
     * 
     * @return localUrl
     */
    public String getLocalURL() {
        // Replaces the remote host and port in the URL with the local proxy's host and port. For
        // example, text h:8080 becomes localHost:localPort. With no explicit port, only the host
        // is replaced, remotePort becomes -1, and the server address uses Config.HTTP_PORT.
        String urlStr = Utils.getRedirectUrl(mUrl);
        URI url = URI.create(urlStr);
        remoteHost = url.getHost();
        String localUrl = null;
        if (url.getPort() != -1) {
            serverAddress = new InetSocketAddress(remoteHost, url.getPort());
            remotePort = url.getPort();
            localUrl = urlStr.replace(remoteHost + ":" + url.getPort(), localHost + ":" + localPort);
        } else {
            serverAddress = new InetSocketAddress(remoteHost, Config.HTTP_PORT);
            remotePort = -1;
            localUrl = urlStr.replace(remoteHost, localHost + ":" + localPort);
        }

        return localUrl;
    }

    /**
     *开启代理
     */
    public void asynStartProxy() {
        new Thread() {
            public void run() {
                startProxy();
            }
        }.start();
    }

    private void startProxy() {
        byte[] local_request = new byte[1024];
        byte[] remote_reply = new byte[1024];

        while (loop) {
            boolean sentResponseHeader = false;//Response首次接收，移除头
            try {
                if (sckPlayer != null) {
                    sckPlayer.close();
                }
                if (sckServer != null) {
                    sckServer.close();
                }
            } catch (IOException e) {
            }

            try {
                sckPlayer = localServer.accept();
                sckPlayer.setTcpNoDelay(true);
                LogUtils.e(TAG, "------------------------------------------------------------------");

                //获取服务器request对象
                HttpParser http = new HttpParser(remoteHost, remotePort, localHost, localPort);
                HttpGetProxyUtils util = new HttpGetProxyUtils(sckPlayer, sckServer, serverAddress);
                HttpParser.ProxyRequest proxyRequest = null;

                int bytes_read;
                // Keeps reading player bytes until HttpParser returns a complete request body. If
                // the player closes first, proxyRequest stays null.
                while (true) {
                    bytes_read = sckPlayer.getInputStream().read(local_request);
                    if (bytes_read == -1) {
                        break;
                    }
                    byte[] send = http.getRequestBody(local_request, bytes_read);
                    if (send != null) {
                        proxyRequest = http.getProxyRequest(send);
                        break;
                    }
                }
                
                //输出
                mCacheFile = new File(Cache.getCacheFilePath(mUrl));
                // Decides whether cached bytes are served first. A new file is created and opened
                // for overwrite. An existing file is opened later in append mode.
                boolean cacheExists = mCacheFile.exists();
                if (!cacheExists) {
					SdcardUtils.createFolder(mCacheFile.getParent());
					mCacheFile.createNewFile();
                    mCacheFileFos = new FileOutputStream(mCacheFile);
                }
                
                //发送远程服务器
                sckServer = util.sentToServer(proxyRequest._body);
                while (true) {
                    bytes_read = sckServer.getInputStream().read(remote_reply);
                    if (bytes_read == -1 || exit) {
                        break;
                    }
                    
                    //接收Header
                    if (!sentResponseHeader){
                        loop = false;
                        List<byte[]> response = http.getResponseBody(remote_reply, bytes_read);
                        // An empty result means the header is still incomplete, so more remote
                        // data is read.
                        if (response.size() == 0) continue;

                        sentResponseHeader = true;
                        String responseStr = new String(response.get(0));
                        LogUtils.e(TAG + "<---", "responseStr:" + responseStr);
                        util.sendToMP(response.get(0));//发送response
                        
                        int bytesSent = 0;//预读字节
                        if (cacheExists){
                            cacheExists = false;
                            try {
                                LogUtils.d(TAG, "cache length:" + mCacheFile.length());
                                // Returns how many cached bytes were sent starting at the
                                // requested range position. That count seeds mCurrentLength.
                                bytesSent = util.sendPrebufferToMP(mCacheFile, proxyRequest._rangePosition);
                                mCurrentLength = bytesSent;
                                mProgressListener.onProgressUpdate(mCurrentLength, mFileLength);
                                
                                //开始接收，此处必须追加
                                if (mCacheFileFos == null) {
                                    // Append mode puts the remote bytes fetched next directly
                                    // after the cached ones.
                                    mCacheFileFos = new FileOutputStream(mCacheFile, true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                            
                            //使用remote继续读取原始数据，移动range指针
                            if (bytesSent > 0){
                                // For example, range 0 with 300000 cached bytes sent reissues the
                                // request from byte 300000.
                                int startOffset = (int) (bytesSent + proxyRequest._rangePosition);
                                String requeststr = http.modifyRequestRange(proxyRequest._body, startOffset);
                                LogUtils.e(TAG + "-pre->", requeststr);
                                sckServer = util.sentToServer(requeststr);
                                //移除新请求的响应头
                                util.removeResponseHeader(http);
                                // With sentResponseHeader now true, later reads go straight to the
                                // body branch. When no cached bytes were sent, execution falls
                                // through and uses the first response's body instead.
                                continue;
                            }
                        }
                        
                        // A second element holds body bytes that arrived in the same read as the
                        // header.
                        if (response.size() == 2) {//封装body
                            util.sendToMP(response.get(1));
                            mCacheFileFos.write(response.get(1));
                            mCurrentLength += response.get(1).length;
                            mProgressListener.onProgressUpdate(mCurrentLength, mFileLength);
                        }
                        
                        continue;//接收remote数据
                    }
                    
                    if (bytes_read > 0) {
                        mCurrentLength += bytes_read;
                        mProgressListener.onProgressUpdate(mCurrentLength, mFileLength);
                        LogUtils.d(TAG, "bytes_read:" + bytes_read + " current:" + mCurrentLength + " total:" + mFileLength);
                    }

                    try {
                        util.sendToMP(remote_reply, bytes_read);
                        mCacheFileFos.write(remote_reply, 0, bytes_read);
                        // Keeps reading until the byte count equals the content length. When that
                        // length is -1 or 0, they never match, and the loop ends only at end of
                        // stream or on exit.
                        if (mCurrentLength != mFileLength) continue;
                        receveAll = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reached once all bytes have arrived, or when relaying or caching throws.
                    break;
                }

                LogUtils.e(TAG, ".........over..........");

                sckPlayer.close();
                sckServer.close();

                mCacheFileFos.flush();
                mCacheFileFos.close();

                //数据完整保存到本地
                if (!loop && !exit && receveAll) {
                    saveFileToLocal();					//保存到本地
                    clearOldCache();					//清理旧缓存
                    if(localServer != null){
                        localServer.close();
                        localServer = null;
                    }
                }

            } catch (Exception e) {
                try {
                    if (mCacheFileFos != null) {
                        mCacheFileFos.flush();
                        mCacheFileFos.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }

        }
    }

    /**
     * 缓存数据保存到本地
     * 
     * @throws IOException
     */
    private void saveFileToLocal() throws IOException {
    	LogUtils.d(TAG, "saveFileToLocal");
        File localFile = new File(Cache.getLocalFilePath(mUrl));
        SdcardUtils.createFolder(localFile.getParent());
        mCacheFile.renameTo(localFile);
        mCacheFile.delete();
    }

    /**
     * 清空超过200M全部旧缓存
     */
    private void clearOldCache() {
        // Measures the cache size on a background thread. If it exceeds 209715200 bytes (200 ×
        // 1024 × 1024), the same action is switched to delete with auto-clear and run on another
        // thread.
        final CacheLocalAction localAction = new CacheLocalAction(CacheLocalAction.ACTION_CACULATE_SIZE);
        localAction.addLocalListener(new ILocalListener() {

            @Override
            public void onSucessInSdcard(Object object) {
                // cach文件总大小
                long length = (Long) object;
                if (length > 200 * 1024 * 1024) {
                    // 清空文件
                    localAction.setAction(CacheLocalAction.ACTION_DELETE);
                    localAction.setAutoClear(true);
                    new Thread(new LocalTask(localAction)).start();
                }
            }

            @Override
            public void onFailInSdcard(String err) {
            }

        });
        new Thread(new LocalTask(localAction)).start();
    }

}
