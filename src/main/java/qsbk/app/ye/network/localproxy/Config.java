/*
 * Holds fixed HTTP markers, the loopback address and port 80, which HttpDownLoadClient registers
 * for the http scheme.
 */
package qsbk.app.ye.network.localproxy;

public class Config {
	/**
	 * http字符串
	 */
	public static final String HTTP_BODY_END = "\r\n\r\n";
	
	/**
	 * use http protocol.
	 */
	public static final int HTTP_PORT = 80;
	public static final String HTTP_REQUEST_BEGIN = "GET ";
	public static final String HTTP_RESPONSE_BEGIN = "HTTP/1.1 ";
	public static final String HTTP_REQUEST_LINE1_END = " HTTP/";
	
	public static final String LOCAL_IP_ADDRESS = "127.0.0.1";
}
