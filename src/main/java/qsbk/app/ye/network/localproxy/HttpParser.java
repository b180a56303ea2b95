/*
 * Parses traffic for the local media proxy: player request bytes are buffered until the header
 * ends, then rewritten for the remote host with their Range start read out; server response bytes
 * are buffered the same way and split into the header and any body read with it. Each direction
 * has its own buffer, reset once a header is complete, so one instance follows one request and one
 * response at a time.
 */
package qsbk.app.ye.network.localproxy;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析播放器发来的请求和远程服务器的响应：请求中的本地代理地址换成远程地址，读出Range起点；
 * 响应拆成header和随header一起读到的body。
 */
public class HttpParser {

    /**
     * Case-insensitive and multiline, so the Range header matches on any line; group 1 is the
     * start, empty for a suffix range such as bytes=-500.
     */
    private static final Pattern RANGE_PATTERN = Pattern.compile("(?im)^Range:\\s*bytes=(\\d*)-.*$");
    /**
     * Matches the whole Range line with its CRLF, which the replacement string supplies again.
     */
    private static final Pattern RANGE_LINE_PATTERN = Pattern.compile("(?im)^Range:.*\\r\\n");

    private final String mRemoteHost;
    private final int mRemotePort;
    private final String mLocalHost;
    private final int mLocalPort;

    private ByteArrayOutputStream mRequest = new ByteArrayOutputStream();
    private ByteArrayOutputStream mResponse = new ByteArrayOutputStream();

    public class ProxyRequest {
        /**
         * 发给远程服务器的完整请求
         */
        public String _body;
        /**
         * 请求的起始位置，没有Range时为0
         */
        public long _rangePosition;
    }

    public HttpParser(String remoteHost, int remotePort, String localHost, int localPort) {
        mRemoteHost = remoteHost;
        mRemotePort = remotePort;
        mLocalHost = localHost;
        mLocalPort = localPort;
    }

    /**
     * 累积播放器的请求数据，请求头完整时返回整个请求，否则返回null
     */
    public byte[] getRequestBody(byte[] buf, int len) {
        // Bytes from earlier partial reads are kept until the header end arrives.
        mRequest.write(buf, 0, len);
        byte[] data = mRequest.toByteArray();
        if (indexOfBodyEnd(data) < 0) {
            return null;
        }
        // The returned array holds everything buffered, including any bytes after the header.
        mRequest.reset();
        return data;
    }

    public ProxyRequest getProxyRequest(byte[] requestBody) {
        String request = new String(requestBody);
        // Port -1 means none, so the local host:port is swapped for the bare remote host;
        // String.replace swaps every occurrence, in the request line and the Host header alike.
        String remote = mRemotePort != -1 ? mRemoteHost + ":" + mRemotePort : mRemoteHost;
        request = request.replace(mLocalHost + ":" + mLocalPort, remote);

        ProxyRequest proxyRequest = new ProxyRequest();
        proxyRequest._body = request;
        Matcher matcher = RANGE_PATTERN.matcher(request);
        // Example: Range: bytes=1024- gives 1024; no Range, or an empty start, leaves 0.
        if (matcher.find() && matcher.group(1).length() > 0) {
            proxyRequest._rangePosition = Long.parseLong(matcher.group(1));
        }
        return proxyRequest;
    }

    /**
     * 累积服务器的响应数据。header未读完时返回空列表；读完后返回header，
     * 若同时读到了body则第二项为这部分body
     */
    public List<byte[]> getResponseBody(byte[] buf, int len) {
        List<byte[]> result = new ArrayList<byte[]>();
        mResponse.write(buf, 0, len);
        byte[] data = mResponse.toByteArray();
        int end = indexOfBodyEnd(data);
        if (end < 0) {
            return result;
        }
        // Once the header is found the buffer is cleared, so the next call starts a new response.
        mResponse.reset();
        byte[] header = new byte[end];
        System.arraycopy(data, 0, header, 0, end);
        result.add(header);
        // Example: 120 bytes buffered with the header ending at 100 give a 100-byte header and a
        // 20-byte body.
        if (data.length > end) {
            byte[] body = new byte[data.length - end];
            System.arraycopy(data, end, body, 0, body.length);
            result.add(body);
        }
        return result;
    }

    /**
     * 把请求的Range改为从offset开始到结尾，没有Range时加上
     */
    public String modifyRequestRange(String body, int offset) {
        // Example: offset 2048 gives Range: bytes=2048- plus CRLF, an open range to the end of the
        // resource.
        String range = "Range: bytes=" + offset + "-" + "\r\n";
        Matcher matcher = RANGE_LINE_PATTERN.matcher(body);
        if (matcher.find()) {
            return matcher.replaceFirst(range);
        }
        // Without a Range line, the new line goes in two characters after the start of
        // Config.HTTP_BODY_END.
        int end = body.indexOf(Config.HTTP_BODY_END);
        return body.substring(0, end + 2) + range + body.substring(end + 2);
    }

    /**
     * 返回header结束（含空行）的位置，未结束时为-1
     */
    private static int indexOfBodyEnd(byte[] data) {
        // Returns the index just past CRLF CRLF; for GET / HTTP/1.1 followed by CRLF CRLF that is
        // 18, the whole length.
        for (int i = 3; i < data.length; i++) {
            if (data[i - 3] == '\r' && data[i - 2] == '\n' && data[i - 1] == '\r' && data[i] == '\n') {
                return i + 1;
            }
        }
        return -1;
    }
}
