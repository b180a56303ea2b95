/*
 * Checks how HttpTask builds request URLs: the host is rewritten to the API host, the session
 * token and a signature are added, and POST parameters are left out of the URL but still signed.
 * It also checks how StatusReqAction handles a renewed token and a refused one. The helpers md5
 * and query recompute the expected signature from the built URL without using the app's signing
 * code. Every test reads the token held in PreferenceUtils, so each one sets that token first,
 * either directly or through signIn.
 */
package qsbk.app.ye.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import qsbk.app.ye.AppTest;
import qsbk.app.ye.util.PreferenceUtils;

public class HttpRulesTest extends AppTest {

    /**
     * The digest is read as a positive BigInteger (signum 1), and %032x pads it with zeros, so a
     * digest whose first byte is 0x0f still gives 32 hex characters.
     */
    private static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    private static Map<String, String> query(String url) {
        // A TreeMap sorts its keys, so iterating q gives key order, and the signature string is
        // checked in that order. If a key is repeated in the query, only the value returned by
        // getQueryParameter is kept.
        Map<String, String> q = new TreeMap<>();
        Uri uri = Uri.parse(url);
        for (String k : uri.getQueryParameterNames()) {
            q.put(k, uri.getQueryParameter(k));
        }
        return q;
    }

    @Test
    public void getAndPostAreSignedOverSortedParamsWithTheSessionToken() throws Exception {
        PreferenceUtils.instance().setToken("t0k");
        Map<String, String> params = new HashMap<>();
        params.put("page", "2");
        // Passing false means GET, so page goes into the query string next to token and sig.
        String get = HttpTask.buildUrlParams("http://app.example/api/v1/feed/hot", params, false);
        assertTrue(get, get.startsWith("http://api.ye.example/api/v1/feed/hot?"));
        Map<String, String> q = query(get);
        assertEquals("t0k", q.get("token"));
        assertEquals("2", q.get("page"));
        // Removing sig leaves only the signed pairs. Each key is joined to its value with no
        // separator, so page=2 adds page2 and token=t0k adds tokent0k, in key order, and the salt
        // string goes last.
        String sig = q.remove("sig");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : q.entrySet()) {
            sb.append(e.getKey()).append(e.getValue());
        }
        assertEquals(md5(sb + "YOUR_SIGN_SALT"), sig);

        params = new HashMap<>();
        params.put("page", "2");
        // Passing true means POST. Page must be absent from the URL, yet the expected string
        // starts with page2 before the URL entries, so the body parameter is expected at the front
        // of the signed text.
        String post = HttpTask.buildUrlParams("https://app.example/api/v1/user/modify", params, true);
        q = query(post);
        assertFalse(q.containsKey("page"));
        sig = q.remove("sig");
        sb = new StringBuilder("page2");
        for (Map.Entry<String, String> e : q.entrySet()) {
            sb.append(e.getKey()).append(e.getValue());
        }
        assertEquals(md5(sb + "YOUR_SIGN_SALT"), sig);
    }

    @Test
    public void snsSignInSignUpAndBindPostOverHttps() {
        // Each action supplies its own URL and parameters. Built as POST, each must come out as
        // https on the API host under user/.
        for (BaseReqAction action : new BaseReqAction[] {new SigninReqAction(), new SignupReqAction(), new BindReqAction()}) {
            String url = HttpTask.buildUrlParams(action.getUrl(), action.buildRequestParams(), true);
            assertTrue(url, url.startsWith("https://api.ye.example/api/v1/user/"));
        }
    }

    @Test
    public void serverRefusingTheTokenSignsOutAndRenewedTokenIsKept() throws Exception {
        signIn(1002);
        List<Integer> errors = new ArrayList<>();
        IReqActionListener listener = new IReqActionListener() {
            @Override public void onSuccessInNet(String response) { errors.add(0); }
            @Override public void onFailInNet(int status, String errorString) { errors.add(status); }
            @Override public void onProgressUpdateInNet(long downloadSize, long totalSize) { }
        };
        StatusReqAction renew = new StatusReqAction("http://api.example/api/v1/user/1002");
        renew.addReqListener(listener);
        // dealResponse is called directly, with no network involved. A renew_token field in an err
        // 0 response must replace the stored token.
        renew.dealResponse("{\"err\":0,\"renew_token\":\"fresh\"}");
        assertEquals("fresh", PreferenceUtils.instance().getToken());

        StatusReqAction modify = new StatusReqAction("http://api.example/api/v1/user/modify");
        modify.setAsPostMethod();
        Map<String, String> intro = new HashMap<>();
        intro.put("intro", "hi");
        modify.setParams(intro);
        modify.addReqListener(listener);
        // errors already holds the 0 that the renew response's success callback added, so a size
        // of 2 means this real request has reported back. Its status must be -401, and the user
        // must then be signed out.
        HttpTask.getInstance().request(modify);
        waitFor("the refusal", () -> errors.size() == 2);
        assertEquals(-401, (int) errors.get(1));
        assertFalse(PreferenceUtils.instance().isLogin());
    }
}
