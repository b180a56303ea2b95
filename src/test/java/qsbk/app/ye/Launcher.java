/*
 * Drives the app on the host in a fixed order. The replacement server is started and external
 * storage is marked mounted before the activity is set up from the launch intent. The main looper
 * is then pumped until the list holds items, and the decor view is given an exact 480 by 800
 * measure and layout before it is drawn. That last step makes the picture's size come from these
 * two numbers, not from the window.
 */
package qsbk.app.ye;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import qsbk.app.ye.server.ReplacementServer;
import qsbk.app.ye.ui.MainActivity;

/**
 * The start command (README): not a test, it asserts nothing. It starts the replacement server,
 * launches the app through its launcher intent, runs the main looper until the hot feed has
 * loaded, and writes the screen to target/screens/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        ReplacementServer.ensureStarted();
        // Reports external storage as mounted, so any code that checks
        // Environment.getExternalStorageState during startup sees it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Resolves the package's launcher intent from the manifest, so the activity is started
        // with the same intent a home-screen tap would send.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View root = main.getWindow().getDecorView();
        int w = 480, h = 800;
        // Runs at most 400 rounds of idle plus 25 ms, about 10 seconds, and stops early once
        // feedLoaded is true. If the feed never loads, the loop just ends, the screen is still
        // written and the final message says "not loaded".
        for (int i = 0; i < 400 && !feedLoaded(root); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Runs a fixed 40 rounds, about one second, with no exit condition.
        for (int i = 0; i < 40; i++) { // let Fresco decode the covers
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Measure has to come before layout and draw; without it the decor view could draw at a
        // zero or stale size.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/home.png");
        // Creates target/screens if it is missing. The path is relative, so it lands under the
        // process's working directory.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        // The load state is read again here because the first loop may have ended on its limit and
        // not on success.
        System.out.println("Launcher: hot feed " + (feedLoaded(root) ? "loaded" : "not loaded") + ", screen in " + out);
    }

    /**
     * True only when a view with id list exists, is an AdapterView and reports at least one item.
     * A null result from findViewById fails the instanceof test and gives false.
     */
    private static boolean feedLoaded(View root) {
        View grid = root.findViewById(R.id.list);
        return grid instanceof AdapterView && ((AdapterView<?>) grid).getCount() > 0;
    }
}
