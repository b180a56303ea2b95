package qsbk.app.ye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.server.ReplacementServer;
import qsbk.app.ye.util.PreferenceUtils;

/** Base of the tests that reach the replacement server: starts it once per JVM. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final String API = "http://api.ye.example/api/v1/";

    @Before
    public void startServer() throws Exception {
        ReplacementServer.ensureStarted();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** As above, moving the main looper's clock on by step ms before each look (for timers and animations). */
    public static void waitFor(String what, long step, BooleanSupplier condition) {
        waitFor(what, () -> {
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** A JSON answer of the replacement server to a GET, as an outside client (not the app) asks. */
    public static JsonObject json(String url) {
        try {
            return answer(new URL(url).openConnection());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A GET of the server's API (path after /api/v1/). */
    public static JsonObject api(String path) {
        return json(API + path);
    }

    /** A form POST to the server's API (path after /api/v1/). */
    public static JsonObject post(String path, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            return answer(c);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject answer(URLConnection c) throws IOException {
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), "UTF-8")) {
            return new Gson().fromJson(in, JsonObject.class);
        }
    }

    /** Signs up a fresh user with an account of the given type (wx, wb, ...): the answer holds its user and token. */
    public static JsonObject signUp(String type) {
        String n = "u" + Long.toString(System.nanoTime(), 36);
        JsonObject session = post("user/signup", "login=" + n + "&type=" + type + "&openid=" + type + "-" + n);
        assertEquals(session.toString(), 0, session.get("err").getAsInt());
        return session;
    }

    /** Keeps the session's user and token where the app keeps the account. */
    public static User signIn(JsonObject session) {
        User user = new Gson().fromJson(session.get("user"), User.class);
        PreferenceUtils.instance().setUser(user);
        PreferenceUtils.instance().setToken(session.get("token").getAsString());
        return user;
    }

    /** Signs in as a seeded user, with a token from the server. */
    public static User signIn(long userId) {
        return signIn(api("user/" + userId + "/token"));
    }

    /** Signs in as a freshly signed-up WeChat user. */
    public static User freshUser() {
        return signIn(signUp("wx"));
    }

    /** Publishes a video as the user does (upload token, then the form upload), optionally into a channel. */
    public static long newVideo(JsonObject user, long tag) throws IOException {
        JsonObject up = post("upload/video?token=" + user.get("token").getAsString(), "offset=0");
        HttpURLConnection c = (HttpURLConnection) new URL("http://upload.ye.example/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=BB");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[][] fields = {{"token", up.get("token").getAsString()}, {"key", up.get("key").getAsString()},
                {"x:content", "v"}, {"x:tag_id", Long.toString(tag)}};
        for (String[] f : fields) {
            body.write(("--BB\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write("--BB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"v.mp4\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        body.write(new byte[64 * 1024]);
        body.write("\r\n--BB--\r\n".getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toByteArray());
        }
        return answer(c).get("id").getAsLong();
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the given one started, checked to be the expected screen. */
    public static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The device's part: the video surface comes up once the view is drawn. */
    public static void surfaceReady(TextureView view) {
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 480);
    }
}
