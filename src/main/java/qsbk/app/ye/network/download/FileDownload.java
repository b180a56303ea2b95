/*
 * Downloads one URL into a file on external storage on a shared background pool and reports
 * progress, success or failure to an optional listener. downLoad checks connectivity first. A
 * pooled task then opens the connection, retries on non-200 responses and streams the body through
 * writeFile.
 */
package qsbk.app.ye.network.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import qsbk.app.ye.util.NetworkUtils;
import qsbk.app.ye.util.SdcardUtils;

public class FileDownload {
    private IDownloadListener mDownloadListener;
    private String mFileUrl;
    /**
     * Retries left for non-200 responses; with 2, a URL gets up to three attempts. It is
     * decremented and never reset, so every downLoad call on this instance draws on the same
     * count.
     */
    private int mRetryCount = 2;
    /**
     * Shared by all instances, with 5 core threads, up to 10 threads, and extra idle threads
     * ending after 500 ms. Past 5 busy threads, tasks queue with capacity 3. When the queue is
     * full, threads grow to 10. Past that, the oldest queued task is dropped, and its listener
     * receives no callback.
     */
    private static ThreadPoolExecutor sDownloadPoolExecutor = new ThreadPoolExecutor(5, 10, 500, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(3), new ThreadPoolExecutor.DiscardOldestPolicy());

    public FileDownload(String fileUrl) {
        mFileUrl = fileUrl;
    }

    public void addDownloadListener(IDownloadListener downloadListener) {
        mDownloadListener = downloadListener;
    }
    public void removeListener(){
        mDownloadListener = null;
    }

    public void downLoad(final String dir, final String fileName) {
        // Checked on the calling thread, so the no-network failure arrives synchronously; this
        // path calls the listener directly, so addDownloadListener must come before downLoad.
        if (!NetworkUtils.getInstance().isNetworkAvailable()) {
            mDownloadListener.onFailed(mFileUrl, "网络未连接...");
        } else {
            sDownloadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection httpURLConnection = buildURLConnection(mFileUrl);
                        // 非200时重建连接重试，次数用完后按失败处理
                        while (HttpURLConnection.HTTP_OK != httpURLConnection.getResponseCode()) {
                            // Each failed attempt releases its connection before a new one is
                            // built or the failure is thrown.
                            httpURLConnection.disconnect();
                            if (mRetryCount > 0) {
                                httpURLConnection = buildURLConnection(mFileUrl);
                                mRetryCount--;
                            } else {
                                throw new IOException("HTTP " + httpURLConnection.getResponseCode());
                            }
                        }
                        // This is -1 when the server sends no Content-Length; writeFile then skips
                        // its completeness check.
                        int fileLength = httpURLConnection.getContentLength();
                        InputStream inputStream = httpURLConnection.getInputStream();
                        writeFile(dir, fileName, inputStream, fileLength);
                        inputStream.close();
                        // Copied to a local so a concurrent removeListener cannot null the field
                        // between the check and the call.
                        IDownloadListener listener = mDownloadListener;
                        if (listener != null) {
                            listener.onSuccess(mFileUrl);
                        }
                    } catch (IOException e) {
                        // Any IOException, whether from connecting, a final non-200 status,
                        // storage or a short body, ends here as one failure callback.
                        e.printStackTrace();
                        IDownloadListener listener = mDownloadListener;
                        if (listener != null) {
                            listener.onFailed(mFileUrl, "视频下载失败...");
                        }
                    }
                }
            });
        }
    }

    private HttpURLConnection buildURLConnection(String fileUrl) throws IOException {
        URL url = new URL(fileUrl);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        // Allows 10 s to connect and 60 s per read; a stall past either throws and is reported as
        // a failure.
        httpURLConnection.setConnectTimeout(10 * 1000);
        httpURLConnection.setReadTimeout(60 * 1000);
        return httpURLConnection;
    }

    private void writeFile(String dir, String fileName, InputStream ins, int totalLen) throws IOException {
        // Refuses before any file is created when external storage is not mounted.
        if (!SdcardUtils.isSDCardMounted()) {
            throw new IOException("sd卡未挂载 ...");
        }
        FileOutputStream os = null;
        try {
            int currentLen = 0;
            byte[] buffer = new byte[1024 * 8];
            // The file is created before any byte is read, and a partial file left by a mid-stream
            // failure is not deleted here.
            File file = SdcardUtils.createNewFile(dir, fileName);
            os = new FileOutputStream(file);
            int count;
            while (-1 != (count = ins.read(buffer))) {
                os.write(buffer, 0, count);
                os.flush();
                currentLen = currentLen + count;
                IDownloadListener listener = mDownloadListener;
                if (listener != null) {
                    // Fires once per read on the pool thread; if each read fills the buffer, a
                    // 20000-byte body reports 8192, 16384 and 20000 of 20000.
                    listener.onProgress(mFileUrl, currentLen, totalLen);
                }
            }
            // A stream that ends before the announced length is a broken download.
            if (totalLen >= 0 && currentLen < totalLen) {
                throw new IOException("下载不完整 ...");
            }

            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown after logging so the caller's catch sends the failure callback.
            throw e;
        } finally {
            // Closed in finally so the file handle is released on success and on every failure
            // path.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
