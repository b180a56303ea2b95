/*
 * Builds HttpURLConnection objects for GET and form-encoded POST requests and reads their response
 * bodies as UTF-8 text. A caller first gets a connection from get or post. Both set the connect
 * and read timeouts, and post also writes the encoded parameters to the request body. request then
 * forces the exchange and passes the connection to readStream, which unwraps gzip and collects the
 * text. paramsToString and buildURL use the same key=value&... encoding for request bodies and for
 * query strings.
 */
package lib.open.cytatro.com;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class Http {
	private static String localErrorStr;
	public static final int RESP_CODE_LOCAL_ERROR = 9999;
	public static final int REQUEST_TIME_OUT = 10000;
	public static final int READ_TIME_OUT = 10000;
	
	/**
	 * Reads every line and joins them with no line separators, so newlines in the body are
	 * dropped. Returns an empty string in three cases: a null stream, any read or decoding
	 * exception (after its trace is printed), and a body that begins with "<html>".
	 */
	public static String readStream(InputStream is) {
		String rs = "";
		if(is != null) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
				StringBuffer sb = new StringBuffer();
				String line = "";
				while( (line = br.readLine()) != null ){
					sb.append(line);
				}
				br.close();
				rs = sb.toString();
				if(rs.startsWith("<html>")){
					rs = "";
				}
			} catch ( Exception e) {
				e.printStackTrace();
			}
		}
		return rs;
	}
	
	public static String getLocalErrorStr() {
			return "网络链接失败，请稍后再试";
	}
	
	
	/**
	 * The stream is wrapped in a GZIPInputStream only when the server declared gzip
	 * Content-Encoding; any other encoding is read as it is.
	 */
	public String readStream(HttpURLConnection conn) throws Exception {
	    InputStream is = conn.getInputStream();
	    if(is != null && "gzip".equals(conn.getContentEncoding()))
	    		is = new GZIPInputStream(is);
	    return readStream(is);
	}
	
	/**
	 * getResponseCode sends the request and waits for the status. Its value is discarded, but
	 * getInputStream in readStream throws for error statuses, so failures come back as exceptions
	 * rather than as text.
	 */
	public String request(HttpURLConnection connection ) throws Exception{
	  connection.getResponseCode();
	  return readStream(connection);
	}
	
	
	/**
	 * Only configures the connection; nothing is sent until the caller reads a response, for
	 * example through request.
	 */
	public HttpURLConnection get(String url) throws Exception {
		URL _url = new URL(url);
		HttpURLConnection conn = (HttpURLConnection)_url.openConnection();
		conn.setConnectTimeout(REQUEST_TIME_OUT);
		conn.setReadTimeout(READ_TIME_OUT);
		conn.setRequestMethod("GET");
		return conn;
	}
	
	/**
	 * Shorthand for a post with no extra headers and with redirects followed.
	 */
	public HttpURLConnection post(String url,HashMap<String, ?> postParams) throws Exception {
		return post(url,postParams,null,true);
	}
	
	/**
	 * Caller headers are set before Content-Type, so a Content-Type passed in headers is replaced
	 * by the form type. All headers and the redirect setting have to be applied before the output
	 * stream is opened.
	 */
	@SuppressWarnings("unchecked")
	public HttpURLConnection post(String url,HashMap<String, ?> postParams, HashMap<String, ?> headers, boolean followRedir) throws Exception {
		URL _url = new URL(url);
		HttpURLConnection conn = (HttpURLConnection)_url.openConnection();
		conn.setConnectTimeout(REQUEST_TIME_OUT);
		conn.setReadTimeout(READ_TIME_OUT);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charset", "utf-8");
		
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);

		if (headers != null) {
			Iterator it = headers.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry entry = (Map.Entry) it.next();
				conn.setRequestProperty((String) entry.getKey(), entry.getValue()
						.toString());
			}
		}
		
		if (followRedir) {
			conn.setInstanceFollowRedirects(true);
		} else {
			conn.setInstanceFollowRedirects(false);
		}

		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
     
		// Opening the output stream connects, so properties can't be changed after this block.
		// With null postParams no body is written and the connection is returned unconnected.
		if(postParams != null) {
			OutputStream os = conn.getOutputStream();
			String postData = paramsToString(postParams);
			os.write(postData.getBytes());
			os.flush();
			os.close();
		}
		return conn;
	}
	
	
	
	/**
	 * Keys are used as they are, while each value is passed through URLEncoder; for example {a: "x
	 * y"} becomes "a=x+y". Pairs follow HashMap iteration order, so their order is not stable. A
	 * null or empty map gives an empty string.
	 */
	public String paramsToString(HashMap<String, ?> urlParams) {
        String s = "";
        if (urlParams != null && !urlParams.isEmpty()) {
            List<String> params = new LinkedList<String>();
            for (Map.Entry<String, ?> entry: urlParams.entrySet()) {
            	LogUtil.d( "key:" + entry.getKey());
                params.add(entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString()));
            }
            s = ArrayUtils.join(params, "&");
        }
        return s;
    }

    /**
     * Adds the parameters with '&' when the URL already contains '?', and with '?' otherwise. For
     * example "h/p?x=1" with {y: 2} gives "h/p?x=1&y=2". An empty map still leaves a trailing
     * separator.
     */
    public String buildURL(String url, HashMap<String, ?> urlParams) {
        boolean haveQuestionMark = url.indexOf("?") >= 0;
        return url + (haveQuestionMark ? "&" : "?") + paramsToString(urlParams);
    }


}
