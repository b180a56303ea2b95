/*
 * Serves bytes from a local cache file to a client connection. The constructor opens the file for
 * read/write and moves to the request's range start. Each work call copies the bytes between the
 * read and write positions of a shared HttpRingIndexInfo, at most one buffer's worth, from the
 * file's current position to the request's socket, then advances mReadIndex by the count sent. The
 * file pointer and mReadIndex therefore move together. seek switches to a new request and range,
 * and stop closes both the request and the file.
 */
package qsbk.app.ye.network.localproxy;

import android.os.Handler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class HttpDownLoadWriter extends HttpDownLoadTask {
    private static final String TAG = HttpDownLoadWriter.class.getSimpleName();
    /**
     * 64 KB, the same capacity as HttpGetRequest's ByteBuffer, so a chunk read here always fits
     * into one write call.
     */
    byte[] mBuffer = new byte[HttpProxyServer.HttpGetRequest.MAX_BUFFER_SIZE];
    private HttpProxyServer.HttpGetRequest mRequest;
    private RandomAccessFile mFile;

    /**
     * Open failures are only printed, which leaves mFile null. Seeking to mRange makes the first
     * read start at the client's requested byte.
     */
    public HttpDownLoadWriter(HttpProxyServer.HttpGetRequest request, String cachePath) {
        mRequest = request;
        try {
            mFile = new RandomAccessFile(cachePath, "rw");
            mFile.seek(request.mRange);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void work(HttpRingIndexInfo index) {
        // For example, mWriteIndex 100000 and mReadIndex 20000 give 80000, which is then capped to
        // 65536.
        int bytesToRead = (int) (index.mWriteIndex - index.mReadIndex);
        if (bytesToRead > mBuffer.length) bytesToRead = mBuffer.length;
        // Does nothing when no bytes are pending or the client's selection key is missing or
        // cancelled.
        if (bytesToRead > 0 && mRequest.mSocketKey != null && mRequest.mSocketKey.isValid()) {
            try {
                // Reads from wherever earlier reads or seek left the file pointer. It may return
                // fewer bytes, or -1 at end of file.
                int ret = mFile.read(mBuffer, 0, bytesToRead);
                if (ret > 0) {
                    mRequest.write(mBuffer, 0, ret);
                    // Advances only by the bytes actually sent, so any shortfall is retried on the
                    // next call.
                    index.mReadIndex += ret;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void start(Handler handler) {
    }

    @Override
    public void seek(HttpProxyServer.HttpGetRequest request) throws Exception {
        if (mRequest != null) {
            try {
                mRequest.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mRequest = request;
        try {
            mFile.seek(request.mRange);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        if (mRequest != null) {
            try {
                mRequest.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mFile != null) {
            try {
                mFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mFile = null;
        }
    }
}
