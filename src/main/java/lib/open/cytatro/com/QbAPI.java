/*
 * Wraps two account queries against the remote open API. Each one posts an access_token form
 * parameter to a path under BASE_API_URL through a shared Http instance and returns the raw
 * response text. Calls block on network I/O, and connection failures or error statuses arrive as
 * exceptions from Http.request.
 */
package lib.open.cytatro.com;

import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * 糗事 API
 */
public class QbAPI {
    public static final String DEFAULT_REFIRECT_URL = "https://open.cytatro.com/sdk/default.html";
    public static final String BASE_API_URL = "https://open.cytatro.com";
    Http httpClient = new Http();
    
    public String getUserInfo(String access_token, String qb_open_id) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", access_token);
        // The open id goes into the path without encoding, while the token is sent in the POST
        // body.
        String url = BASE_API_URL + "/api/user/" + qb_open_id;
        HttpURLConnection conn = httpClient.post(url,params);
        return httpClient.request(conn);
    }
    
    /**
     * 获取用户隆源游戏帐号(充值)
     * @param access_token
     * @param lyAppId
     * @throws Exception 
     */
    public String getLYAccount(String access_token, String lyAppId) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", access_token);
        String url = BASE_API_URL + "/api/longyuan_pay/" + lyAppId;
        HttpURLConnection conn = httpClient.post(url,params);
        return httpClient.request(conn);
    }
    
}
