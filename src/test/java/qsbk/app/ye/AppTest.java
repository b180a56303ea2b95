package qsbk.app.ye;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.server.ReplacementServer;
import qsbk.app.ye.util.PreferenceUtils;

/** Base of the tests that reach the replacement server: starts it once per JVM. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void startServer() throws Exception {
        ReplacementServer.ensureStarted();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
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

    /** Signs in as a seeded user where the app keeps the account, with a token from the server. */
    public static User signIn(long userId) throws Exception {
        try (InputStreamReader in = new InputStreamReader(
                new URL("http://api.ye.example/api/v1/user/" + userId + "/token").openStream(), "UTF-8")) {
            JsonObject answer = new Gson().fromJson(in, JsonObject.class);
            User user = new Gson().fromJson(answer.get("user"), User.class);
            PreferenceUtils.instance().setUser(user);
            PreferenceUtils.instance().setToken(answer.get("token").getAsString());
            return user;
        }
    }
}
