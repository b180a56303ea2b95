/*
 * Signs in user 1001, then sends the same profile request through HttpTask twice, once with http
 * and once with https. Each answer, or a failure text, goes into a fresh list. The test waits
 * until the list is non-empty and requires the first entry to contain the expected user name.
 */
package qsbk.app.ye;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import qsbk.app.ye.network.HttpTask;
import qsbk.app.ye.network.IReqActionListener;
import qsbk.app.ye.network.StatusReqAction;

public class ServerReachTest extends AppTest {
    @Test
    public void signedInUserIsKeptAndApiAnswersOverHttpAndHttps() throws Exception {
        signIn(1001);
        for (String scheme : new String[] {"http", "https"}) {
            List<String> got = new ArrayList<>();
            StatusReqAction req = new StatusReqAction(scheme + "://api.example/api/v1/user/1001");
            req.addReqListener(new IReqActionListener() {
                @Override public void onSuccessInNet(String response) { got.add(response); }
                // A failure is stored as text rather than thrown, so the assertion message shows
                // its type and error string.
                @Override public void onFailInNet(int type, String error) { got.add("failed " + type + " " + error); }
                @Override public void onProgressUpdateInNet(long done, long total) { }
            });
            HttpTask.getInstance().request(req);
            waitFor(scheme + " answer", () -> !got.isEmpty());
            assertTrue(got.get(0), got.get(0).contains("小叶"));
        }
    }
}
