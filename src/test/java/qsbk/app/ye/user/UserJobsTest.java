package qsbk.app.ye.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.ye.AppTest;
import qsbk.app.ye.R;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.ui.MainActivity;
import qsbk.app.ye.ui.user.UserListActivity;
import qsbk.app.ye.ui.user.UserPageActivity;
import qsbk.app.ye.ui.video.VideoDetailActivity;
import qsbk.app.ye.util.PreferenceUtils;

public class UserJobsTest extends AppTest {
    private static int seq;

    @Test
    public void videoAuthorOpensTheirPageWithVideosAndChannels() throws Exception {
        Article article = new Gson().fromJson(api("GET", "/user/1002/pic", "").getAsJsonArray("feeds").get(0), Article.class);
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class).putExtra("article", article)).setup().get();
        detail.findViewById(R.id.rl_video_author).performClick();
        UserPageActivity page = start(detail, UserPageActivity.class);
        waitFor("user info", () -> text(page, R.id.tv_intro).equals("旅行中"));
        assertEquals("阿山", text(page, R.id.tv_name));
        assertEquals("上海", text(page, R.id.tv_location));
        assertEquals("4", text(page, R.id.tv_video_count));
        assertEquals("2", text(page, R.id.tv_channel_count));
        waitFor("videos", () -> count(page, 0) == 4);
        page.findViewById(R.id.ll_tab_channel).performClick();
        assertEquals(1, ((ViewPager) page.findViewById(R.id.pager)).getCurrentItem());
        waitFor("channels", () -> count(page, 1) == 2);
    }

    @Test
    public void drawerHeaderOpensMyOwnPageWithEditButton() throws Exception {
        signIn(1001);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_uc_header).performClick();
        UserPageActivity page = start(main, UserPageActivity.class);
        waitFor("own page", () -> text(page, R.id.btn_action).equals("编辑资料"));
        assertEquals("小叶", text(page, R.id.tv_name));
    }

    @Test
    public void followAndUnfollowFromTheirPage() throws Exception {
        freshUser();
        UserPageActivity page = userPage(1003);
        waitFor("follow button", () -> text(page, R.id.btn_action).equals("关注她"));
        int fans = get(1003).get("followed_count").getAsInt();
        page.findViewById(R.id.ll_action).performClick();
        assertEquals("已关注", text(page, R.id.btn_action));
        waitFor("followed", () -> page.findViewById(R.id.ll_action).isEnabled());
        assertEquals(fans + 1, get(1003).get("followed_count").getAsInt());
        assertTrue(get(1003).get("is_follow").getAsBoolean());
        page.findViewById(R.id.ll_action).performClick();
        waitFor("unfollowed", () -> page.findViewById(R.id.ll_action).isEnabled());
        assertEquals("关注她", text(page, R.id.btn_action));
        assertEquals(fans, get(1003).get("followed_count").getAsInt());
    }

    @Test
    public void followListsOpenFromThePageAndFollowFromARow() throws Exception {
        User me = freshUser();
        UserPageActivity page = userPage(1001);
        waitFor("user info", () -> text(page, R.id.tv_name).equals("小叶"));
        page.findViewById(R.id.tv_friend_count).performClick();
        UserListActivity follows = start(page, UserListActivity.class);
        assertEquals("她的关注", text(follows, R.id.tv_title));
        ListView list = (ListView) follows.findViewById(R.id.list);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        waitFor("rows", () -> rows(list).getCount() == 2);
        TextView follow = row(list, "阿山");
        assertEquals("关注", follow.getText().toString());
        follow.performClick();
        assertEquals("已关注", follow.getText().toString());
        waitFor("followed on server", () -> get(1002).get("is_follow").getAsBoolean());

        page.findViewById(R.id.tv_follow_count).performClick();
        assertEquals("她的粉丝", text(start(page, UserListActivity.class), R.id.tv_title));

        UserPageActivity his = userPage(1002);
        waitFor("user info", () -> text(his, R.id.tv_name).equals("阿山"));
        his.findViewById(R.id.tv_follow_count).performClick();
        UserListActivity fans = start(his, UserListActivity.class);
        ListView fanList = (ListView) fans.findViewById(R.id.list);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        waitFor("fans", () -> rows(fanList).getCount() >= 2);
        TextView self = row(fanList, me.name);
        self.performClick();
        waitFor("refused", () -> "不能关注自己".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("关注", self.getText().toString());
    }

    private static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static TextView row(ListView list, String name) {
        for (int i = 0; i < rows(list).getCount(); i++) {
            View row = rows(list).getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                return (TextView) row.findViewById(R.id.tv_follow);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static UserPageActivity userPage(long id) {
        User user = new User();
        user.id = id;
        return Robolectric.buildActivity(UserPageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserPageActivity.class).putExtra("user", user)).setup().get();
    }

    private static <T extends Activity> T start(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static int count(UserPageActivity page, int tab) {
        ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
        if (pager.getAdapter() == null) return -1;
        View list = ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, tab)).getView();
        list = list == null ? null : list.findViewById(R.id.list);
        return list == null ? -1 : ((AdapterView<?>) list).getAdapter().getCount();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static User freshUser() {
        String n = "u" + System.nanoTime() % 100000000 + (seq++);
        JsonObject answer = api("POST", "/user/signup", "login=" + n + "&type=wx&openid=" + n);
        User user = new Gson().fromJson(answer.get("user"), User.class);
        PreferenceUtils.instance().setUser(user);
        PreferenceUtils.instance().setToken(answer.get("token").getAsString());
        return user;
    }

    static JsonObject get(long userId) {
        return api("GET", "/user/" + userId, "").getAsJsonObject("user");
    }

    static JsonObject api(String method, String path, String form) {
        try {
            return call(method, path, form);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JsonObject call(String method, String path, String form) throws Exception {
        String token = PreferenceUtils.instance().getToken();
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.ye.example/api/v1" + path
                + (token == null ? "" : "?token=" + URLEncoder.encode(token, "UTF-8"))).openConnection();
        if (method.equals("POST")) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), "UTF-8")) {
            return new Gson().fromJson(in, JsonObject.class);
        }
    }
}
