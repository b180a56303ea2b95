/*
 * Tests the screens reached from the home screen's side menu: notices, local favourites and their
 * playback, settings with cache handling, push notifications and user feedback. They run under
 * Robolectric against the server that AppTest's helpers reach. Most tests reach a screen as a user
 * does, through the private open(screen, row), which builds MainActivity, taps a drawer row and
 * starts the activity that row asked for. Favourites are written and read directly with
 * ArticleLocalAction run on LocalTask, so a test can seed them without the share sheet. row and
 * text find list rows by the text they show. The @Before hook mounts external storage and clears
 * FeedbackAgent's static conversation before every test.
 */
package qsbk.app.ye.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.umeng.fb.FeedbackAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import qsbk.app.ye.AppTest;
import qsbk.app.ye.R;
import qsbk.app.ye.localization.ArticleLocalAction;
import qsbk.app.ye.localization.CacheLocalAction;
import qsbk.app.ye.localization.ILocalListener;
import qsbk.app.ye.localization.LocalPath;
import qsbk.app.ye.localization.LocalTask;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.ArticlesResponse;
import qsbk.app.ye.model.bean.ArticlesValueObject;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.network.localproxy.Cache;
import qsbk.app.ye.push.PushReceiver;
import qsbk.app.ye.ui.MainActivity;
import qsbk.app.ye.ui.MsgNotifyActivity;
import qsbk.app.ye.ui.fb.CustomFeedbackActivity;
import qsbk.app.ye.ui.more.LocalFavoriteActivity;
import qsbk.app.ye.ui.more.LocalVideoPlayActivity;
import qsbk.app.ye.ui.more.SettingActivity;
import qsbk.app.ye.ui.user.BindAccountActivity;
import qsbk.app.ye.ui.user.UserListActivity;
import qsbk.app.ye.ui.user.UserPageActivity;
import qsbk.app.ye.ui.video.VideoDetailActivity;
import qsbk.app.ye.util.PreferenceUtils;

public class MoreJobsTest extends AppTest {
    /**
     * Drawer positions. open uses them to tap a row, and aDeveloperAnswerLightsTheDrawerBadge uses
     * ROW_FEEDBACK again to read that row's badge.
     */
    private static final int ROW_MSG = 1, ROW_FAVOURITE = 2, ROW_SETTING = 3, ROW_FEEDBACK = 4;

    @Before
    public void mountSdCardAndForgetTheLastTestsConversation() throws Exception {
        // Marks external storage mounted before each test, since the favourite, cache and feedback
        // tests write files the app reads back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the private static sDefaultConversation by reflection. Otherwise the conversation
        // of an earlier test would stay in the static field and its replies would show up in this
        // one.
        Field conversation = FeedbackAgent.class.getDeclaredField("sDefaultConversation");
        conversation.setAccessible(true);
        conversation.set(null, null);
    }

    @Test
    public void notificationsShowEachKindAndLeadWhereTheCodeSays() throws Exception {
        // A second account whose token posts the actions that create notices for user 1001. Its
        // name is checked in the rows.
        JsonObject other = signUp("wx");
        String token = other.get("token").getAsString(), name = other.getAsJsonObject("user").get("name").getAsString();
        // A like, a comment, a reply to comment 203 of user 1001, and a follow: each should
        // produce one kind of notice.
        postAs("pic/110/like", token);
        postAs("pic/110/comment/add?content=" + enc("真香"), token);
        postAs("pic/102/comment/add?reply_to=1001&ref_id=203&content=" + enc("同意"), token);
        postAs("user/1001/follow", token);
        signIn(1001);
        // Opening the notice screen must reset this unread count to 0, as checked right after.
        PreferenceUtils.instance().putInt("unread_message", 3);
        MsgNotifyActivity a = open(MsgNotifyActivity.class, ROW_MSG);
        assertEquals(0, PreferenceUtils.instance().getInt("unread_message", -1));
        ListView list = a.findViewById(R.id.list);
        waitFor("notices", () -> row(list, "关注了你") != null);
        // Loads older pages until the system message row appears. Each round records the row count
        // and waits for it to grow before checking again.
        while (row(list, "系统消息") == null) {
            int shown = list.getCount();
            a.onLoadMore();
            waitFor("older notices", () -> list.getCount() > shown);
        }

        View comment = row(list, "评论了你的视频"), reply = row(list, "回复了你"), like = row(list, "喜欢了你的作品"),
                fan = row(list, "关注了你"), system = row(list, "系统消息");
        assertTrue(text(reply).contains(name + " 回复了你：同意"));
        // The follow row's count must be a plus sign and a number without a leading zero, such as
        // "+3".
        assertTrue(((TextView) fan.findViewById(R.id.num)).getText().toString().matches("\\+[1-9]\\d*"));
        assertEquals(110, ((Article) opened(a, comment, VideoDetailActivity.class).getSerializableExtra("article")).id);
        assertEquals(102, ((Article) opened(a, reply, VideoDetailActivity.class).getSerializableExtra("article")).id);
        assertEquals(110, ((Article) opened(a, like, VideoDetailActivity.class).getSerializableExtra("article")).id);
        Intent fans = opened(a, fan, UserListActivity.class);
        assertEquals("followedList", fans.getStringExtra("from"));
        assertEquals(1001, ((User) fans.getSerializableExtra("user")).id);
        // The system message row starts no screen.
        system.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());

        TextView names = comment.findViewById(R.id.names);
        ((Spanned) names.getText()).getSpans(0, name.length(), ClickableSpan.class)[0].onClick(names);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(UserPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(name, ((User) page.getSerializableExtra("user")).name);
    }

    @Test
    public void localFavouritesShowOfflineAsBareTiles() throws Exception {
        // Saves favourite 104 with its video file before signing in, so the list has something to
        // load at once.
        Article saved = saveFavourite(104, true);
        signIn(1001);
        LocalFavoriteActivity a = open(LocalFavoriteActivity.class, ROW_FAVOURITE);
        View tile = waitForTile(a, saved.id);
        // In the favourites grid the tile hides its text, and the edit action is shown in the
        // title bar.
        assertEquals(View.GONE, tile.findViewById(R.id.tv_content).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_action).getVisibility());
    }

    @Test
    public void removingAFavouriteKeepsItsVideoFile() throws Exception {
        Article gone = saveFavourite(107, true);
        Article kept = saveFavourite(101, true);
        signIn(1001);
        LocalFavoriteActivity a = open(LocalFavoriteActivity.class, ROW_FAVOURITE);
        View tile = waitForTile(a, gone.id);
        TextView action = a.findViewById(R.id.tv_action);
        // The first tap switches to delete mode. Selecting one tile makes the label show the count
        // as "(1)", and the second tap deletes.
        action.performClick();
        assertEquals("删除", action.getText().toString());
        tile.performClick();
        assertEquals("删除(1)", action.getText().toString());
        action.performClick();
        // String.valueOf turns a missing toast into "null", so the comparison fails quietly until
        // the toast appears instead of throwing.
        waitFor("delete toast", () -> "删除成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        List<Long> left = favourites().stream().map(x -> x.id).collect(Collectors.toList());
        assertFalse(left.contains(gone.id));
        assertTrue(left.contains(kept.id));
        // Removing an entry from the list leaves its downloaded video file in place.
        assertTrue(new File(Cache.getLocalFavoriteFilePath(gone.video_url)).exists());
    }

    @Test
    public void aFavouritePlaysFromItsLocalFileAndLinksToTheOriginal() throws Exception {
        Article saved = saveFavourite(112, true);
        signIn(1001);
        LocalFavoriteActivity list = open(LocalFavoriteActivity.class, ROW_FAVOURITE);
        waitForTile(list, saved.id).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(LocalVideoPlayActivity.class.getName(), play.getComponent().getClassName());
        String path = Cache.getLocalFavoriteFilePath(saved.video_url);
        // Registers a 3000 ms clip with no preparation delay for the favourite's file path, so the
        // shadow MediaPlayer can prepare that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        LocalVideoPlayActivity a = Robolectric.buildActivity(LocalVideoPlayActivity.class, play).setup().get();
        // The texture view's surface is made ready before the test waits on playback.
        surfaceReady(a.findViewById(R.id.textureView));
        // The play button hides once playback is under way.
        waitFor("local playback", () -> a.findViewById(R.id.play_btn).getVisibility() != View.VISIBLE);

        // The link to the original opens VideoDetailActivity with the same id, marked as not
        // local.
        a.findViewById(R.id.ll_video_orgin).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        Article original = (Article) detail.getSerializableExtra("article");
        assertEquals(saved.id, original.id);
        assertFalse(original.local);
    }

    @Test
    public void aFavouriteWhoseFileIsGoneStreamsFromTheServer() throws Exception {
        // Saved without a file, so playback cannot use the local copy.
        Article saved = saveFavourite(103, false);
        Intent play = new Intent(RuntimeEnvironment.getApplication(), LocalVideoPlayActivity.class).putExtra("article", saved);
        LocalVideoPlayActivity a = Robolectric.buildActivity(LocalVideoPlayActivity.class, play).setup().get();
        // Registers both the cache path and the local path so the shadow player can prepare
        // whichever one the activity opens.
        for (String path : new String[] {Cache.getCacheFilePath(saved.video_url), Cache.getLocalFilePath(saved.video_url)}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        surfaceReady(a.findViewById(R.id.textureView));
        waitFor("streamed playback", 100, () -> a.findViewById(R.id.play_btn).getVisibility() != View.VISIBLE);
        // Runs the main looper one more second so callbacks posted during playback run before the
        // test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void settingsShowVersionCacheAndLeadToTheirScreens() throws Exception {
        File cache = new File(LocalPath.VIDEO_CACHE_ROOT, "s1");
        cache.getParentFile().mkdirs();
        // Writes a 3 × 1024 × 1024 = 3145728 byte file into the cache root.
        Files.write(cache.toPath(), new byte[3 * 1024 * 1024]);
        signIn(1001);
        SettingActivity a = open(SettingActivity.class, ROW_SETTING);
        TextView size = a.findViewById(R.id.tv_clear_cache), version = a.findViewById(R.id.tv_version);
        assertTrue(version.getText().toString().startsWith("当前版本 1.0.0"));
        TextView update = a.findViewById(R.id.update);
        assertEquals("已是最新版本哦", update.getText().toString());
        a.findViewById(R.id.rl_check_update).performClick();
        // With no update flag, tapping "check update" starts no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Accepts 3.00 to 9.99, or two or more digits, followed by two decimals and " M", with a
        // dot or comma by locale. The 3 MiB file alone shows as 3.00 if the size is divided by
        // 1024 × 1024.
        waitFor("cache size", () -> size.getText().toString().matches("[3-9][.,]\\d\\d M|\\d{2,}[.,]\\d\\d M"));
        a.findViewById(R.id.rl_clear_cache).performClick();
        // The label drops to "0 M" straight away, while the file is deleted later, hence the
        // separate wait.
        assertEquals("0 M", size.getText().toString());
        waitFor("cache cleared", () -> !cache.exists());

        // The switch turns push off and stores false under push_on.
        a.findViewById(R.id.switchView).performClick();
        assertFalse(PreferenceUtils.instance().getBoolean("push_on", true));
        a.findViewById(R.id.rl_praise).performClick();
        assertEquals("market://details?id=qsbk.app.ye", shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.rl_bind_account).performClick();
        assertEquals(BindAccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        PreferenceUtils.instance().putInt("unread_feedback", 1);
        // Opening feedback from settings resets unread_feedback to 0.
        a.findViewById(R.id.rl_shits).performClick();
        assertEquals(CustomFeedbackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, PreferenceUtils.instance().getInt("unread_feedback", -1));

        // With the update flag and a download URL set, a freshly built SettingActivity shows a
        // different label, and tapping it starts the download and changes the label again.
        PreferenceUtils.instance().putBoolean("update", true);
        PreferenceUtils.instance().putString("update_url", "http://media.ye.example/apk/ye-1.0.1.apk");
        SettingActivity flagged = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView label = flagged.findViewById(R.id.update);
        assertEquals("抢先体验最新版，Yeah！", label.getText().toString());
        flagged.findViewById(R.id.rl_check_update).performClick();
        assertEquals("下载中...", label.getText().toString());
    }

    @Test
    public void cacheSizeCountsSubfoldersOnceAndAutoClearDropsTheOldestHalf() throws Exception {
        List<Object> sizes = new ArrayList<>();
        // Run once before the files exist. Whatever it reports is dropped by sizes.clear() below.
        CacheLocalAction action = new CacheLocalAction(2);
        action.addLocalListener(new ILocalListener() {
            @Override public void onSucessInSdcard(Object value) { sizes.add(value); }
            @Override public void onFailInSdcard(String err) { }
        });
        new LocalTask(action).run();
        File[] files = new File[4];
        for (int i = 0; i < files.length; i++) {
            // v0 goes into the VIDEO_CACHE folder and v1 to v3 into VIDEO_CACHE_ROOT. The times
            // are one minute apart, so v0 is the oldest and v3 the newest.
            files[i] = new File(i == 0 ? LocalPath.VIDEO_CACHE : LocalPath.VIDEO_CACHE_ROOT, "v" + i);
            files[i].getParentFile().mkdirs();
            Files.write(files[i].toPath(), new byte[1000]);
            files[i].setLastModified(1000000000000L + i * 60000);
        }
        sizes.clear();
        action.setAction(3);
        new LocalTask(action).run();
        new LocalTask(action).run();
        // Both runs report 4000, the four 1000-byte files, so the subfolder file is counted once
        // and a second run does not add to the first.
        assertEquals(Arrays.asList(4000L, 4000L), sizes);

        action.setAction(2);
        action.setAutoClear(true);
        new LocalTask(action).run();
        // With autoClear on, v1 and v2 are deleted, while v0 in the subfolder and the newest file
        // v3 remain.
        assertFalse(files[1].exists() || files[2].exists());
        assertTrue(files[0].exists() && files[3].exists());
    }

    @Test
    public void pushSwitchedOffPostsNoNotification() throws Exception {
        signIn(1001);
        SettingActivity a = open(SettingActivity.class, ROW_SETTING);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first tap switches push off, so the article_vote message posts nothing. The second
        // tap switches it back on and one notification appears.
        a.findViewById(R.id.switchView).performClick();
        push();
        assertEquals(0, shadowOf(nm).size());
        a.findViewById(R.id.switchView).performClick();
        push();
        assertEquals(1, shadowOf(nm).size());
        // The notification's pending intent is opened as a tap would open it. Building
        // MsgNotifyActivity from it cancels the notification.
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Robolectric.buildActivity(MsgNotifyActivity.class, tap).setup();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void notificationsPageOnAfterAFailedRefresh() throws Exception {
        JsonObject me = signUp("wx");
        // newVideo makes a video owned by me. Eleven comments by a second account then give me
        // eleven notices, which the first page shows.
        long video = newVideo(me, 0);
        String token = signUp("wx").get("token").getAsString();
        for (int i = 0; i < 11; i++) {
            postAs("pic/" + video + "/comment/add?content=c" + i, token);
        }
        signIn(me);
        MsgNotifyActivity a = open(MsgNotifyActivity.class, ROW_MSG);
        ListView list = a.findViewById(R.id.list);
        waitFor("first page", () -> list.getCount() == 11);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the refresh fails. idle runs the posted work before the network
        // is put back.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(online);
        View progress = list.findViewById(R.id.footer_progressbar);
        // The first pull-up after the failed refresh loads again, and the footer spinner hides
        // once it is done. Only the second pull-up brings in the second page.
        pullUpAtTheEnd(a, list);
        waitFor("first page again", () -> progress.getVisibility() == View.GONE);
        pullUpAtTheEnd(a, list);
        waitFor("second page", () -> list.getCount() > 11);
    }

    /**
     * Scrolls to the last row, lets the main looper run for 100 ms, then drags the refresher
     * upward.
     */
    private static void pullUpAtTheEnd(Activity a, ListView list) {
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View refresher = a.findViewById(R.id.refresher);
        long t = SystemClock.uptimeMillis();
        // Down at y=400, a move to y=300 50 ms later, then up at y=300: a 100-pixel upward drag
        // over 100 ms.
        refresher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
        refresher.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 300, 0));
        refresher.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 300, 0));
    }

    @Test
    public void feedbackTextAndImageReachTheServerAndGetAnswers() throws Exception {
        signIn(1001);
        // Opening the feedback screen resets unread_feedback from 2 to 0.
        PreferenceUtils.instance().putInt("unread_feedback", 2);
        CustomFeedbackActivity a = open(CustomFeedbackActivity.class, ROW_FEEDBACK);
        assertEquals(0, PreferenceUtils.instance().getInt("unread_feedback", -1));
        ListView list = a.findViewById(R.id.fb_reply_list);
        // nanoTime makes the text unique, so the server check below matches only this test's
        // message.
        String text = "视频卡顿" + System.nanoTime();
        ((EditText) a.findViewById(R.id.fb_send_content)).setText(text);
        a.findViewById(R.id.fb_send_btn).performClick();
        // The answer row quotes the sent text in 「」 brackets.
        waitFor("answer", () -> row(list, "「" + text + "」") != null);

        // The image button starts an ACTION_PICK chooser. Its result is answered with a 40 × 30
        // PNG written to the cache folder.
        a.findViewById(R.id.fb_send_image).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = new File(a.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int before = list.getCount();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Two new rows are expected: the image reply and the answer to it.
        waitFor("image reply and its answer", () -> list.getCount() >= before + 2);
        String device = FeedbackAgent.deviceId(a);
        // Syncs with the feedback server directly, by device id, to check what it received.
        JSONObject server = FeedbackAgent.post("sync", new JSONObject().put("device_id", device));
        assertTrue(server.toString().contains(text));
        assertTrue(server.getJSONArray("replies").length() >= 2);
        boolean image = false;
        // At least one row must show its image view.
        for (int i = 0; i < list.getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            image |= v.findViewById(R.id.fb_reply_image).getVisibility() == View.VISIBLE;
        }
        assertTrue(image);
    }

    @Test
    public void feedbackWithEmptyTextSendsNothing() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CustomFeedbackActivity.class);
        CustomFeedbackActivity a = Robolectric.buildActivity(CustomFeedbackActivity.class, start).setup().get();
        ListView list = a.findViewById(R.id.fb_reply_list);
        int before = list.getCount();
        ((EditText) a.findViewById(R.id.fb_send_content)).setText("");
        a.findViewById(R.id.fb_send_btn).performClick();
        waitFor("idle", () -> true);
        assertEquals(before, list.getCount());
        JSONObject server = FeedbackAgent.post("sync", new JSONObject().put("device_id", FeedbackAgent.deviceId(a)));
        assertEquals(0, server.getJSONArray("replies").length());
    }

    @Test
    public void aDeveloperAnswerLightsTheDrawerBadge() throws Exception {
        signIn(1001);
        // A reply added to the default conversation before the home screen is built, so
        // MainActivity finds it and sets unread_feedback once the answer arrives.
        new FeedbackAgent(RuntimeEnvironment.getApplication()).getDefaultConversation().addUserReply("离线写的" + System.nanoTime());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("badge", () -> PreferenceUtils.instance().getInt("unread_feedback", 0) > 0);
        ImageView me = main.findViewById(R.id.iv_up);
        // With unread feedback, the iv_up icon comes from the message selector drawable, and the
        // feedback row in the drawer shows its count.
        assertEquals(R.drawable.ic_me_msg_selector, shadowOf(me.getDrawable()).getCreatedFromResId());
        ListView drawer = main.findViewById(R.id.navdrawer);
        View row = drawer.getAdapter().getView(ROW_FEEDBACK, null, drawer);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_count).getVisibility());
    }

    // ------------------------------------------------------------------------------------------

    /** Signed in, opens the side menu of the home screen, taps a row and starts the screen it asks for. */
    private <T extends Activity> T open(Class<T> screen, int row) {
        // Builds a fresh home screen for each call. The caller must already be signed in for the
        // drawer to open.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains any activities the home screen started on creation, so next() below sees only the
        // one the row tap starts.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        main.findViewById(R.id.iv_up).performClick();
        ListView drawer = main.findViewById(R.id.navdrawer);
        // Passes the adapter's view for the row along with its position and id, the values the
        // item click listener receives.
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        T started = open(screen, next(main, screen));
        // Runs main-thread work posted during the first 300 ms after start before returning the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return started;
    }

    /**
     * Clicks the row, then returns the intent it started, by way of next with the expected screen
     * class.
     */
    private static Intent opened(Activity a, View row, Class<?> screen) {
        row.performClick();
        return next(a, screen);
    }

    /**
     * Builds each row fresh from the adapter and returns the first whose text contains part, or
     * null if none does.
     */
    private static View row(ListView list, String part) {
        for (int i = 0; i < list.getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (text(v).contains(part)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Joins the text of every TextView under v, depth first, with a newline after each child. A
     * group holding TextView "A" and a group holding TextView "B" gives "A\nB\n\n". A non-text
     * leaf adds "".
     */
    private static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(text(((ViewGroup) v).getChildAt(i))).append('\n');
        }
        return s.toString();
    }

    /** A video saved as the share sheet's "save" does: the list entry and, if asked, the file. */
    private static Article saveFavourite(long id, boolean withFile) throws Exception {
        // Takes the article from the server's feed for that id, so video_url decides where the
        // local file lives.
        Article article = new Gson().fromJson(api("pic/" + id).get("feed"), Article.class);
        File file = new File(Cache.getLocalFavoriteFilePath(article.video_url));
        // Deletes any old copy first. Files.copy without REPLACE_EXISTING throws if the file
        // exists, and withFile false must leave no file.
        file.delete();
        if (withFile) {
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(article.video_url).openStream()) {
                Files.copy(in, file.toPath());
            }
        }
        // The new article goes first, and every stored favourite with another id follows, so
        // saving the same id twice keeps one entry.
        ArticlesValueObject value = new ArticlesValueObject();
        value.response = new ArticlesResponse();
        value.response.feeds = new ArrayList<>();
        value.response.feeds.add(article);
        for (Article had : favourites()) {
            if (had.id != id) {
                value.response.feeds.add(had);
            }
        }
        // The action built with 0 is given the list to store, while favourites() reads with 1 and
        // gets the value through its listener.
        ArticleLocalAction write = new ArticleLocalAction(0, "localFavorite");
        write.setObject(value);
        new LocalTask(write).run();
        return article;
    }

    private static List<Article> favourites() {
        // Carries the value out of the listener, which the code reads as soon as run() returns.
        AtomicReference<Object> read = new AtomicReference<>();
        ArticleLocalAction action = new ArticleLocalAction(1, "localFavorite");
        action.addLocalListener(new ILocalListener() {
            @Override public void onSucessInSdcard(Object value) { read.set(value); }
            @Override public void onFailInSdcard(String err) { }
        });
        new LocalTask(action).run();
        ArticlesValueObject value = (ArticlesValueObject) read.get();
        // An empty list if nothing is stored or the stored value has no feeds.
        return value != null && value.hasFeeds() ? value.getFeeds() : new ArrayList<Article>();
    }

    private static View waitForTile(LocalFavoriteActivity a, long id) {
        AdapterView<?> grid = a.findViewById(R.id.list);
        AtomicReference<View> tile = new AtomicReference<>();
        waitFor("favourite " + id, () -> {
            // The adapter is null until the grid is filled. The loop keeps the view of the last
            // item matching id.
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                if (((Article) grid.getAdapter().getItem(i)).id == id) {
                    tile.set(grid.getAdapter().getView(i, null, grid));
                }
            }
            return tile.get() != null;
        });
        return tile.get();
    }

    private static void push() {
        // Builds the intent as the push service would deliver it: an article_vote message with
        // incr_count 1. It is handed straight to PushReceiver.
        Intent i = new Intent("com.ixintui.action.MESSAGE").putExtra("com.ixintui.MESSAGE",
                "{\"type\":\"article_vote\",\"body\":\"有人喜欢了你的作品\",\"incr_count\":1}");
        new PushReceiver().onReceive(RuntimeEnvironment.getApplication(), i);
    }

    /** A POST to the server's API as the user of the token. */
    private static void postAs(String path, String token) {
        // Appends the token after "&" if the path already has a query, otherwise after "?".
        // "user/1001/follow" becomes "user/1001/follow?token=T". Then it asserts err 0, with the
        // whole answer as the failure message.
        JsonObject answer = post(path + (path.contains("?") ? "&" : "?") + "token=" + token, "");
        assertEquals(answer.toString(), 0, answer.get("err").getAsInt());
    }

    private static String enc(String s) throws Exception {
        // Encodes the text as UTF-8 for the query string, so text like 真香 survives in comment
        // content.
        return URLEncoder.encode(s, "UTF-8");
    }
}
