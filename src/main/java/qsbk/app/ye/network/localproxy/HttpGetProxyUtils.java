/*
 * Moves bytes for the local media proxy: it opens a fresh connection to the remote server per
 * request, writes data to the player socket, replays cached bytes from a file, and strips a
 * response header so the body stays unread. The server socket is replaced on each sentToServer,
 * and removeResponseHeader reads from whichever socket that call left.
 */
package qsbk.app.ye.network.localproxy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;

/**
 * HttpGetProxy的收发工具：向远程服务器发请求，向播放器(MediaPlayer)发数据
 */
public class HttpGetProxyUtils {

    private Socket mSckPlayer;
    private Socket mSckServer;
    private SocketAddress mServerAddress;

    public HttpGetProxyUtils(Socket sckPlayer, Socket sckServer, SocketAddress serverAddress) {
        mSckPlayer = sckPlayer;
        mSckServer = sckServer;
        mServerAddress = serverAddress;
    }

    /**
     * 关闭上一个服务器连接，新建连接并发出请求
     */
    public Socket sentToServer(String request) throws IOException {
        // Only one server connection is live: the previous one is closed before the new request.
        if (mSckServer != null && !mSckServer.isClosed()) {
            mSckServer.close();
        }
        mSckServer = new Socket();
        // Ten-second connect timeout; the request is written in the platform default charset.
        mSckServer.connect(mServerAddress, 10 * 1000);
        mSckServer.getOutputStream().write(request.getBytes());
        mSckServer.getOutputStream().flush();
        return mSckServer;
    }

    public void sendToMP(byte[] bytes) throws IOException {
        sendToMP(bytes, bytes.length);
    }

    public void sendToMP(byte[] bytes, int length) throws IOException {
        // Flushed after each write so the player gets the data at once.
        mSckPlayer.getOutputStream().write(bytes, 0, length);
        mSckPlayer.getOutputStream().flush();
    }

    /**
     * 把缓存文件中从rangePosition起的数据发给播放器，返回发送的字节数
     */
    public int sendPrebufferToMP(File cacheFile, long rangePosition) throws IOException {
        int sent = 0;
        RandomAccessFile file = new RandomAccessFile(cacheFile, "r");
        try {
            // A range at or past the end of the cache sends nothing and returns 0.
            if (rangePosition >= file.length()) {
                return 0;
            }
            file.seek(rangePosition);
            // Reads chunks of one sixteenth of HttpGetProxy.SIZE until end of file, sending each
            // chunk as it is read.
            byte[] buffer = new byte[HttpGetProxy.SIZE / 16];
            int read;
            while ((read = file.read(buffer)) != -1) {
                sendToMP(buffer, read);
                sent += read;
            }
        } finally {
            file.close();
        }
        return sent;
    }

    /**
     * 读掉新请求的响应头。逐字节读取，body一个字节也不多读，由调用者继续接收
     */
    public void removeResponseHeader(HttpParser http) throws IOException {
        InputStream in = mSckServer.getInputStream();
        byte[] one = new byte[1];
        // One byte per read means the header end is found with no body byte consumed; a larger
        // read would take body bytes that this method drops.
        while (in.read(one) != -1) {
            List<byte[]> response = http.getResponseBody(one, 1);
            if (response.size() > 0) {
                return;
            }
        }
        // The stream ended before the blank line that closes the header.
        throw new IOException("response header incomplete");
    }
}
