/*
 * Tests the app's background network parts under Robolectric: the local HTTP proxies that stream
 * and cache video, the upload service and breakpoint upload, the update service's APK download,
 * FileDownload, stat batching, DBHelper.resetTable and the HTTP DNS lookup. The helpers at the top
 * do the plumbing. fetch and read pull expected bytes, slowOrigin runs a throttled local origin,
 * and play and get send raw requests to a proxy from a worker thread while the main looper's
 * paused clock is advanced. thread and waitForTheClientToRest find live threads by name against a
 * snapshot taken before a proxy starts, so same-named threads left by earlier tests are ignored.
 * Conditions that complete asynchronously are polled through the inherited waitFor.
 */
package qsbk.app.ye.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.HandlerThread;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.ye.AppTest;
import qsbk.app.ye.YeApplication;
import qsbk.app.ye.database.DBHelper;
import qsbk.app.ye.localization.LocalPath;
import qsbk.app.ye.network.download.FileDownload;
import qsbk.app.ye.network.download.IDownloadListener;
import qsbk.app.ye.network.localproxy.Cache;
import qsbk.app.ye.network.localproxy.HttpGetProxy;
import qsbk.app.ye.network.localproxy.HttpProxyServer;
import qsbk.app.ye.network.qiniu.BreakPointUpload;
import qsbk.app.ye.network.qiniu.IUploadListener;
import qsbk.app.ye.network.qiniu.UploadService;
import qsbk.app.ye.network.update.UpdateService;
import qsbk.app.ye.ui.MainActivity;
import qsbk.app.ye.util.DNSQuery;
import qsbk.app.ye.util.PreferenceUtils;

public class BackgroundPartsTest extends AppTest {

    /**
     * Reads the whole resource into memory through read with no limit; try-with-resources closes
     * the stream even when reading fails.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return read(in, -1);
        }
    }

    /**
     * With n negative it reads until end of stream; otherwise each read asks only for what is
     * still missing, so it never passes n. For example, with n = 10000, after 8192 bytes the next
     * read asks for min(8192, 1808) = 1808. If the stream ends first, fewer than n bytes are
     * returned.
     */
    private static byte[] read(InputStream in, int n) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        // A read that returns 0 ends the loop just as end of stream (-1) does.
        while ((n < 0 || out.size() < n) && (r = in.read(buf, 0, n < 0 ? buf.length : Math.min(buf.length, n - out.size()))) > 0) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }

    /** Plays the media player on another thread while the paused clock moves on (the proxy's loopers wait on it). */
    private static String[] play(String localUrl, String path, long from, ByteArrayOutputStream body) throws Exception {
        FutureTask<String[]> player = new FutureTask<>(() -> get(localUrl, path, from, body));
        new Thread(player).start();
        // The client thread blocks on the socket while the proxy's work waits on the paused clock.
        // Each pass advances the main looper 20 ms and sleeps 5 ms of real time so that work can
        // run; without this pump the request would stall until the socket timeout.
        while (!player.isDone()) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        // If the worker threw, get wraps its exception in an ExecutionException, so the test fails
        // with the cause.
        return player.get();
    }

    /** A GET to the proxy: answers the header lines and fills body. */
    private static String[] get(String localUrl, String path, long from, ByteArrayOutputStream body) throws Exception {
        // Only the port comes from the local URL, and path is sent as given, so the caller
        // controls the exact request line.
        int port = new URL(localUrl).getPort();
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(15000);
            OutputStream out = s.getOutputStream();
            // A Range header is sent only when from is positive; Connection: close lets a response
            // without a length end when the proxy closes.
            out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n"
                    + (from > 0 ? "Range: bytes=" + from + "-\r\n" : "") + "Connection: close\r\n\r\n").getBytes("UTF-8"));
            InputStream in = s.getInputStream();
            StringBuilder head = new StringBuilder();
            int c;
            // Stops on a '\n' that arrives when the header read so far, with '\r' removed, already
            // ends in '\n' (the blank line), or at end of stream. That final '\n' is never
            // appended.
            while ((c = in.read()) >= 0 && !(c == '\n' && head.toString().replace("\r", "").endsWith("\n"))) {
                head.append((char) c);
            }
            // Yields the status line first and then the header lines; split drops the trailing
            // empty string.
            String[] lines = head.toString().replace("\r", "").split("\n");
            // Stays -1 without a Content-Length, so read then drains until the proxy closes the
            // connection.
            int length = -1;
            for (String line : lines) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    // The prefix "content-length:" is 15 characters long; if the header repeats,
                    // the last value wins.
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            body.write(read(in, length));
            return lines;
        }
    }

    /**
     * An origin on a slow network: answers a GET (with or without a Range) 8 KiB every 30 ms and
     * then closes, announcing declared bytes in all (no length when -1).
     */
    private static int slowOrigin(byte[] whole, int declared) throws Exception {
        // Port 0 lets the system choose a free port, which is returned so each test builds its own
        // origin URL.
        ServerSocket origin = new ServerSocket(0);
        Thread t = new Thread(() -> {
            // Connections are served one after another until accepting, reading or writing throws,
            // and then the thread returns.
            while (true) {
                try (Socket s = origin.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    int from = 0;
                    for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                        // The '-' is stripped from the range, so "bytes=100003-" yields 100003.
                        if (line.toLowerCase().startsWith("range: bytes=")) from = Integer.parseInt(line.substring(13).replace("-", "").trim());
                    }
                    OutputStream out = s.getOutputStream();
                    // A positive start gives a 206 with Content-Range from-(length-1)/length, and
                    // otherwise a 200. Content-Length is declared minus the start, so a declared
                    // value above the real size announces more than is sent. For example, 1000
                    // extra declared bytes at start 0 are never sent before the close. A declared
                    // value of -1 omits the header.
                    out.write(((from > 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (whole.length - 1) + "/" + whole.length
                            : "HTTP/1.1 200 OK") + "\r\nContent-Type: video/mp4\r\n" + (declared < 0 ? "" : "Content-Length: " + (declared - from) + "\r\n")
                            + "Connection: close\r\n\r\n").getBytes("UTF-8"));
                    // Sends 8 KiB chunks, flushing each one and pausing 30 ms, so a download lasts
                    // long enough for tests to act while it is still running.
                    for (int i = from; i < whole.length; i += 8192) {
                        out.write(whole, i, Math.min(8192, whole.length - i));
                        out.flush();
                        Thread.sleep(30);
                    }
                } catch (Exception e) {
                    return;
                }
            }
        });
        // Daemon, so the endless accept loop never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
        return origin.getLocalPort();
    }

    /** The live thread of that name started after before was taken, or null. */
    private static Thread thread(String name, Set<Thread> before) {
        // Thread.getAllStackTraces covers only live threads, and the snapshot filters out older
        // ones with the same name; the first match is returned.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name) && !before.contains(t)) return t;
        }
        return null;
    }

    /** Waits until the proxy's first download client has taken its request and waits with nothing queued. */
    private static void waitForTheClientToRest(Set<Thread> before) {
        waitFor("the download client", () -> thread("RangeThread0", before) != null);
        // The controller hands the client its request in the step that starts it.
        shadowOf(((HandlerThread) thread("DownLoadThread", before)).getLooper()).idle();
        waitFor("the download client to rest", 20, () -> {
            Thread t = thread("RangeThread0", before);
            // The state is read before the queue: a client that still has work never waits with an empty queue.
            return t != null && t.getState() == Thread.State.WAITING
                    && ((ShadowPausedMessageQueue) Shadow.extract(((HandlerThread) t).getLooper().getQueue())).internalGetSize() == 0;
        });
    }

    /**
     * Consumes started-service intents in order, discarding any whose component is missing or
     * names another class. It returns the first match, or null once the queue is empty; discarded
     * intents are lost.
     */
    private static Intent nextStart(Application app, Class<?> service) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null && !service.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())) {
        }
        return i;
    }

    /**
     * Any read error, such as a file that does not exist yet, gives false, so this can be polled
     * as a waitFor condition.
     */
    private static boolean sameFile(String path, byte[] bytes) {
        try {
            return Arrays.equals(bytes, Files.readAllBytes(new File(path).toPath()));
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void proxyServerServesVideoAndSeeksThenKeepsTheCachedFile() throws Exception {
        String url = "http://media.ye.example/video/105.mp4";
        byte[] whole = fetch(url);
        HttpProxyServer proxy = new HttpProxyServer();
        assertTrue(proxy.init());
        proxy.start();
        String local = proxy.getLocalUrl(url);
        // The local URL is the proxy's address followed by the full origin URL as its path.
        assertEquals("http://127.0.0.1:" + proxy.getPort() + "/" + url, local);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[] head = play(local, "/" + url, 0, body);
        assertTrue(head[0], head[0].contains(" 200"));
        assertArrayEquals(whole, body.toByteArray());

        body.reset();
        // A second request from byte 100000 must get a 206 whose Content-Range covers the rest of
        // the file.
        head = play(local, "/" + url, 100000, body);
        assertTrue(head[0], head[0].contains(" 206"));
        assertTrue(Arrays.asList(head).contains("Content-Range: bytes 100000-" + (whole.length - 1) + "/" + whole.length));
        assertArrayEquals(Arrays.copyOfRange(whole, 100000, whole.length), body.toByteArray());

        proxy.stop();
        // The cached copy appears at the local path only after stop, so it is polled. The
        // temporary cache file must be gone afterwards.
        waitFor("the cached file", () -> sameFile(Cache.getLocalFilePath(url), whole));
        assertFalse(new File(Cache.getCacheFilePath(url)).exists());
    }

    @Test
    public void proxyServesAFirstRequestThatStartsAtAnOffset() throws Exception {
        byte[] whole = fetch("http://media.ye.example/video/108.mp4");
        // The origin declares the exact length, so only the offset start of the first request is
        // under test.
        String url = "http://media.ye.example:" + slowOrigin(whole, whole.length) + "/video/108.mp4";
        HttpProxyServer proxy = new HttpProxyServer();
        assertTrue(proxy.init());
        proxy.start();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[] head = play(proxy.getLocalUrl(url), "/" + url, 100003, body);
        assertTrue(head[0], head[0].contains(" 206"));
        assertArrayEquals(Arrays.copyOfRange(whole, 100003, whole.length), body.toByteArray());
        proxy.stop();
    }

    @Test
    public void proxyServerClosesAConnectionThePlayerEnds() throws Exception {
        HttpProxyServer proxy = new HttpProxyServer();
        assertTrue(proxy.init());
        proxy.start();
        try (Socket player = new Socket("127.0.0.1", proxy.getPort())) {
            player.setSoTimeout(5000);
            // Half-closing the player's side with no request sent; the proxy must close too, so
            // read returns -1 within the 5 s timeout.
            player.shutdownOutput();
            assertEquals(-1, player.getInputStream().read());
        }
        proxy.stop();
    }

    @Test
    public void proxyDownloadEndsWithAShortOrUnsizedStreamOrNoCacheFileAndItsThreadsEnd() throws Exception {
        byte[] whole = fetch("http://media.ye.example/video/109.mp4");
        // Three cases: a stream shorter than its declared length, a stream with no length, and an
        // exact length whose cache file cannot be created.
        for (int declared : new int[] {whole.length + 1000, -1, whole.length}) {
            String url = "http://media.ye.example:" + slowOrigin(whole, declared) + "/video/109.mp4";
            if (declared == whole.length) {
                // A directory made at the cache file's path keeps the proxy from writing that
                // file.
                new File(Cache.getCacheFilePath(url)).mkdirs();
            }
            // The snapshot is taken before the proxy starts, so thread() finds only the threads
            // this proxy creates.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            HttpProxyServer proxy = new HttpProxyServer();
            assertTrue(proxy.init());
            proxy.start();
            try (Socket player = new Socket("127.0.0.1", proxy.getPort())) {
                player.getOutputStream().write(("GET /" + url + " HTTP/1.1\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                // A background reader drains the response so the proxy's writes do not block; its
                // result is never used.
                new Thread(new FutureTask<>(() -> read(player.getInputStream(), -1))).start();
                // The player's socket closes only after the download client rests, and then the
                // proxy is stopped.
                waitForTheClientToRest(before);
            }
            proxy.stop();
            waitFor("the download thread to end", () -> thread("DownLoadThread", before) == null);
            if (declared != whole.length) {
                byte[] cached = Files.readAllBytes(new File(Cache.getCacheFilePath(url)).toPath());
                // copyOf compares only the first whole.length bytes, and a shorter cache file is
                // padded with zeros, so it fails the check.
                assertArrayEquals(whole, Arrays.copyOf(cached, whole.length));
            }
        }
    }

    @Test
    public void getProxyServesVideoAndResumesFromAPartialCache() throws Exception {
        for (String url : new String[] {"http://media.ye.example/video/106.mp4", "http://media.ye.example/video/107.mp4"}) {
            byte[] whole = fetch(url);
            // The second video gets a cache file already holding its first 50000 bytes, so the
            // proxy must resume from there.
            if (url.contains("107")) {
                new File(Cache.getBufferDir()).mkdirs();
                try (FileOutputStream f = new FileOutputStream(Cache.getCacheFilePath(url))) {
                    f.write(whole, 0, 50000);
                }
            }
            // Opening on port 0 and closing again finds a free port that HttpGetProxy can then
            // bind.
            ServerSocket free = new ServerSocket(0);
            int port = free.getLocalPort();
            free.close();
            HttpGetProxy proxy = new HttpGetProxy(url, port);
            // Holds the latest current and total from the listener; both must equal the file
            // length once the file is saved.
            int[] progress = new int[2];
            proxy.setProgressUpdateListener((current, total) -> {
                progress[0] = current;
                progress[1] = total;
            });
            String local = proxy.getLocalURL();
            assertEquals(url.replace("media.ye.example", "127.0.0.1:" + port), local);
            proxy.asynStartProxy();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            play(local, new URL(local).getPath(), 0, body);
            assertArrayEquals(whole, body.toByteArray());
            waitFor("the saved file", () -> sameFile(Cache.getLocalFilePath(url), whole));
            assertEquals(whole.length, progress[0]);
            assertEquals(whole.length, progress[1]);
            proxy.release();
        }
    }

    @Test
    public void uploadServiceAndBreakPointUploadSendTheFile() throws Exception {
        // The resume record is deleted first, so a directory found later was made by this upload.
        File record = new File(LocalPath.VIDEO, "breakpoint");
        record.delete();
        // nanoTime keeps the clip name unique between runs.
        File clip = new File(LocalPath.CAMERA, "clip" + System.nanoTime() + ".mp4");
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), fetch("http://media.ye.example/video/108.mp4"));
        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        assertNotNull(service.onBind(new Intent()));
        service.startUpload(clip.getPath(), new HashMap<String, String>());
        waitFor("the resume record", record::isDirectory);

        signIn(1001);
        // The signed-in user's token fetches the upload key and token from the API.
        JsonObject up = api("upload/video?token=" + PreferenceUtils.instance().getToken());
        JSONObject[] done = new JSONObject[1];
        BreakPointUpload upload = new BreakPointUpload();
        upload.addUploadListener(new IUploadListener() {
            @Override public void uploadProgress(String key, double percent) { }
            @Override public void uploadStat(String key, boolean ok, String err, JSONObject resp) {
                // A failed upload stores an empty object, and the getLong("id") below then throws,
                // failing the test.
                done[0] = ok ? resp : new JSONObject();
            }
        });
        Map<String, String> params = new HashMap<>();
        params.put("content", "断点上传");
        upload.uploadFile(clip.getPath(), up.get("key").getAsString(), up.get("token").getAsString(), params);
        waitFor("the upload", () -> done[0] != null);
        long id = done[0].getLong("id");
        // The feed created by the upload must carry the content passed in params.
        assertEquals("断点上传", api("pic/" + id).getAsJsonObject("feed").get("content").getAsString());
    }

    @Test
    public void updateCheckDownloadsTheApkAndAFailedDownloadInstallsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The installed versionCode is set to 0 before MainActivity is set up, and the update
        // dialog is then expected.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("软件升级", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, which starts UpdateService.
        ShadowLooper.idleMainLooper();
        Intent start = nextStart(app, UpdateService.class);
        String apkUrl = start.getStringExtra(UpdateService.APK_URL);
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        Intent[] install = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait.
        waitFor("the installer", () -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue(sameFile(install[0].getData().getPath(), fetch(apkUrl)));
        // After a successful download the service must have stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        main.pause().stop().destroy();

        // With storage unmounted the download must fail with a toast and start no installer.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        UpdateService.startService(app, apkUrl);
        start = nextStart(app, UpdateService.class);
        assertNotNull(start);
        service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 2);
        waitFor("the failure", () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
        service.destroy();
        // After a failed run is destroyed, a new start must still be issued.
        UpdateService.startService(app, apkUrl);
        assertNotNull(nextStart(app, UpdateService.class));
    }

    @Test
    public void updateDownloadThatBreaksOffFailsAndClearsItsProgress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] whole = fetch("http://media.ye.example/video/110.mp4");
        // Declaring 1000 bytes more than are sent makes the download end short.
        String url = "http://media.ye.example:" + slowOrigin(whole, whole.length + 1000) + "/apk/ye.apk";
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class,
                new Intent(app, UpdateService.class).putExtra(UpdateService.APK_URL, url)).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the progress", () -> shadowOf(notifications).size() == 1);
        waitFor("the failure", () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        // The progress notification seen during the download must be cleared once it fails.
        assertEquals(0, shadowOf(notifications).size());
        assertNull(shadowOf(app).getNextStartedActivity());
        service.destroy();
    }

    @Test
    public void downloadGoesOnAfterItsListenerIsRemoved() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] whole = fetch("http://media.ye.example/video/111.mp4");
        FileDownload download = new FileDownload("http://media.ye.example:" + slowOrigin(whole, whole.length) + "/video/111.mp4");
        boolean[] progressed = new boolean[1];
        download.addDownloadListener(new IDownloadListener() {
            @Override public void onSuccess(String fileUrl) { }
            @Override public void onFailed(String fileUrl, String msg) { }
            @Override public void onProgress(String fileUrl, int currentLength, int totalLength) {
                progressed[0] = true;
            }
        });
        download.downLoad(LocalPath.VIDEO, "111.mp4");
        waitFor("the first bytes", () -> progressed[0]);
        // The listener is removed after the first progress, yet the whole file must still arrive.
        download.removeListener();
        waitFor("the whole file", () -> sameFile(LocalPath.VIDEO + "/111.mp4", whole));
    }

    @Test
    public void statEventsAreBatchedToTheCollector() throws Exception {
        int before = json("http://collector.example/r").get("total").getAsInt();
        // nanoTime modulo 100000 gives an id from 900000 to 999999, so each run reports a new
        // video.
        long id = 900000 + System.nanoTime() % 100000;
        YeApplication app = (YeApplication) RuntimeEnvironment.getApplication();
        app.setFirstPlay(id);
        app.setFirstPlayCompletion(id, 1234);
        // The collector's total must grow by at least 3; a request that throws while polling
        // counts as not yet.
        waitFor("the batch", () -> {
            try {
                return json("http://collector.example/r").get("total").getAsInt() >= before + 3;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void resetTableOpensTheDatabaseItself() {
        DBHelper helper = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Autoincrement makes SQLite keep a sqlite_sequence row for drafts once a row is inserted.
        db.execSQL("create table if not exists drafts (id integer primary key autoincrement)");
        db.execSQL("insert into drafts default values");
        helper.resetTable("drafts");
        try (Cursor c = db.rawQuery("select seq from sqlite_sequence where name = ?", new String[] {"drafts"})) {
            assertTrue(c.moveToFirst());
            // After resetTable the sequence row must still exist, with its counter at 0.
            assertEquals(0, c.getInt(0));
        }
    }

    @Test
    public void httpDnsFetchesTheHostListAndKeepsTheHostThatAnswers() {
        PreferenceUtils prefs = PreferenceUtils.instance();
        // A stale API host is stored first, so only a fresh fetch can yield the expected host.
        prefs.putString("httpdns_api", "stale.invalid");
        DNSQuery.getInstance().forceFresh();
        waitFor("the fastest host", () -> "api.ye.example".equals(DNSQuery.getInstance().lookup("api")));
        // The fetched host list is saved as JSON under "httpdns".
        assertEquals("{\"api\":[\"api.ye.example\"]}", prefs.getString("httpdns", ""));

        // The list puts an unreachable host first, so speedAll must keep the host that answers.
        prefs.putString("httpdns", "{\"api\":[\"down.invalid\",\"api.ye.example\"]}");
        prefs.putString("httpdns_api", "stale.invalid");
        DNSQuery.getInstance().speedAll();
        waitFor("the answering host", () -> "api.ye.example".equals(DNSQuery.getInstance().lookup("api")));
    }
}
