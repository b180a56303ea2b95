/*
 * Uses MainActivity's home screen the way a user would: the hot, channel, nearby and follow tabs
 * with paging, reload on a second tap and offline errors, then nearby's location flow, the follow
 * tab's sign-in prompt, the side drawer, double back to exit, the update offer and the cached
 * first page. launch rebuilds the activity from the launcher intent and first tears down the
 * previous one, so a test can relaunch to check what was cached. Screen content is read through
 * shown, which collects the text of visible TextViews, and through each tab's fragment looked up
 * by its tag. Time in the main looper moves only through idle, so every delay in the app is
 * advanced explicitly.
 */
package qsbk.app.ye.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import qsbk.app.ye.AppTest;
import qsbk.app.ye.R;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.network.update.UpdateService;
import qsbk.app.ye.ui.login.LoginActivity;
import qsbk.app.ye.ui.more.LocalFavoriteActivity;
import qsbk.app.ye.ui.nearby.api.GDLocationManager;
import qsbk.app.ye.ui.nearby.api.LocationCache;
import qsbk.app.ye.ui.user.UserPageActivity;
import qsbk.app.ye.util.PreferenceUtils;

public class MainJobsTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The current activity, kept so launch can tear it down before building the next one. It is
     * null until the first launch.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void mountSdCard() {
        // Before each test, external storage reports as mounted and any queued croutons are
        // dropped.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Crouton.cancelAllCroutons();
    }

    /** The host keeps Crouton's queue across tests but drops its timers: clear it as a new process would. */
    @After
    public void clearCroutons() {
        Crouton.cancelAllCroutons();
    }

    private void launch() {
        // The old instance is taken through pause, stop and destroy before a new one is built from
        // the launcher intent.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        main = controller.get();
    }

    private static void idle(long ms) {
        // Runs the main-looper tasks that fall due within the next ms milliseconds.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void offline() {
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private View tab(int index) {
        return ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(index);
    }

    private void show(int index) {
        // The click switches tab, and 100 ms of looper time lets the tab's fragment begin its
        // load.
        tab(index).performClick();
        idle(100);
    }

    /** Taps a tab the way a finger does, so the tab bar's touch listener sees it. */
    private void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Both events share one downTime, and the UP comes 50 ms later at the same point, so the
        // gesture reads as a short tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(100);
    }

    /** Draws frames so the drawer's slide animation runs (the host draws none by itself). */
    private void frames() {
        View root = main.getWindow().getDecorView();
        // Sized from the decor view's laid-out bounds. Thirty frames 20 ms apart give the drawer
        // 600 ms to slide.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            idle(20);
            root.draw(new Canvas(bitmap));
        }
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE hides its whole subtree, and TextView
     * subclasses such as Button are included.
     */
    private static List<String> shown(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView) out.add(((TextView) v).getText().toString());
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(shown(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    private View tabView(String tag) {
        // Throws NullPointerException if no fragment with that tag has been added.
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private int count(String tag) {
        // The item count the list reports. Tests only compare it between pages, never against a
        // fixed number.
        return ((AdapterView<?>) tabView(tag).findViewById(R.id.list)).getCount();
    }

    private int meIcon() {
        // The resource id the me-button drawable came from, which tells the signed-out sofa icon,
        // the signed-in icon and the message icon apart.
        return shadowOf(((ImageView) main.findViewById(R.id.iv_up)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeOpensOnTheHotFeedWhichPagesAndRefreshes() {
        launch();
        assertTrue(shown(main.findViewById(android.R.id.tabs)).containsAll(Arrays.asList("热门", "频道", "同城", "关注")));
        // On launch the hot tab is current, and a signed-out user sees the sofa icon.
        assertEquals(MainActivity.TAB_HOT, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertEquals(R.drawable.ic_me_sofa_selector, meIcon());
        waitFor("hot feed", () -> shown(tabView(MainActivity.TAB_HOT)).contains("橘猫晒太阳"));
        int firstPage = count(MainActivity.TAB_HOT);
        // Clicking the footer hint loads the next page, which raises the count.
        tabView(MainActivity.TAB_HOT).findViewById(R.id.footer_hint_text).performClick();
        waitFor("next page", () -> count(MainActivity.TAB_HOT) > firstPage);
        // tap is used here instead of show because a second tap on the current tab is seen only by
        // the touch listener. It reloads the feed, bringing the count back to one page.
        tap(tab(0));
        waitFor("refreshed first page", () -> count(MainActivity.TAB_HOT) == firstPage);
        // When signed out, the action button starts LoginActivity.
        main.findViewById(R.id.iv_action).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void channelTabShowsBannerAndChannelsAndReloadsOnASecondTap() {
        launch();
        show(1);
        waitFor("channels", () -> shown(tabView(MainActivity.TAB_CHANNEL)).containsAll(Arrays.asList("萌宠", "官方")));
        assertEquals(View.VISIBLE, tabView(MainActivity.TAB_CHANNEL).findViewById(R.id.slider).getVisibility());
        // Offline, a second tap on the channel tab reloads, and the failed load shows the network
        // error text.
        offline();
        tap(tab(1));
        assertTrue(shown(main.findViewById(R.id.realtabcontent)).contains(main.getString(R.string.network_error)));
    }

    @Test
    public void nearbyWithLocationOffLeadsToTheLocationSettings() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the nearby tab shows the no-location placeholder, and clicking
        // it opens the system location settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        launch();
        show(2);
        View nearby = tabView(MainActivity.TAB_NEARBY);
        assertTrue(shown(nearby).contains(main.getString(R.string.nearby_without_location)));
        nearby.findViewById(R.id.tv_placeholder_click).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void nearbyShowsVideosAroundTheFixReloadsOnASecondTapAndIsCached() {
        GDLocationManager.instance().stop(); // a fresh process: no location from an earlier test
        LocationCache.getInstance().setLocation(null);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        launch();
        idle(1300); // the home screen starts locating after 1.2 s
        // The fix is sent after the 1.3 s idle, once locating has started, and before the tab is
        // opened.
        simulateFix(lm);
        show(2);
        SwipeRefreshLayout refresher = tabView(MainActivity.TAB_NEARBY).findViewById(R.id.refresher);
        // Waiting until the refresher stops ensures the texts come from a finished load. 424.3m is
        // the distance the feed is expected to show for this fix.
        waitFor("nearby feed", () -> !refresher.isRefreshing()
                && shown(tabView(MainActivity.TAB_NEARBY)).containsAll(Arrays.asList("第一次做蛋糕", "424.3m")));
        offline();
        tap(tab(2));
        assertTrue(shown(main.findViewById(R.id.realtabcontent)).contains(main.getString(R.string.network_error)));
        // Relaunched while still offline, the nearby tab shows the feed from the cache.
        launch();
        show(2);
        waitFor("cached nearby feed", () -> shown(tabView(MainActivity.TAB_NEARBY)).contains("第一次做蛋糕"));
    }

    @Test
    public void nearbyResumedWhileLocatingLoadsOnceWhenTheFixComes() {
        GDLocationManager.instance().stop();
        LocationCache.getInstance().setLocation(null);
        PreferenceUtils.instance().putLong("last_position_time", 0); // no position saved yet
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        launch();
        show(2);
        // Pauses and resumes twice while no fix exists, 350 ms apart, and then runs past the 1.2 s
        // locating delay. The single fix that follows must cause exactly one load.
        controller.pause().resume();
        idle(350);
        controller.pause().resume();
        idle(1300);
        offline(); // each load then ends at once, so none hides behind a running one
        // Loads are counted from the log, because offline each one fails at once with -101.
        long before = loads();
        simulateFix(lm);
        idle(1000);
        // Exactly one failed load must appear in the second after the fix.
        assertEquals(1, loads() - before);
    }

    /** The network provider reports a fix in Guangzhou. */
    private static void simulateFix(LocationManager lm) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(23.13);
        fix.setLongitude(113.26);
        // The fix is stamped with the current wall-clock time.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /** Feed loads that ended for want of a network. */
    private static long loads() {
        // Counts ModelBase log lines that start with the -101 failure. Loads that succeed or fail
        // with any other code are not counted.
        return ShadowLog.getLogsForTag("ModelBase").stream().filter(l -> l.msg.startsWith("onFailInNet errorCode:-101")).count();
    }

    @Test
    public void followTabAsksToSignInThenShowsTheFollowedVideos() throws Exception {
        launch();
        show(3);
        // Choosing the follow tab while signed out starts LoginActivity for result with
        // REQUEST_CODE_LOGIN and shows the text for a signed-out follow tab.
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_CODE_LOGIN, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertTrue(shown(tabView(MainActivity.TAB_FOLLOW)).contains(main.getString(R.string.follow_empty_without)));
        signIn(1002);
        // After signing in, RESULT_OK is passed back through the login request, and the tab loads
        // videos from followed users. A video by someone not followed must not appear.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        waitFor("follow feed", () -> shown(tabView(MainActivity.TAB_FOLLOW)).containsAll(Arrays.asList("橘猫晒太阳", "小叶")));
        assertFalse(shown(tabView(MainActivity.TAB_FOLLOW)).contains("第一次做蛋糕"));
    }

    @Test
    public void sideMenuOfASignedInUser() throws Exception {
        User me = signIn(1001);
        launch();
        assertEquals(R.drawable.ic_me_selector, meIcon());
        // Clicking the me button opens the drawer, and frames lets it finish sliding before
        // isDrawerOpen is checked.
        main.findViewById(R.id.iv_up).performClick();
        frames();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ListView menu = main.findViewById(R.id.navdrawer);
        assertTrue(drawer.isDrawerOpen(menu));
        assertTrue(shown(menu).containsAll(Arrays.asList(me.name, "消息", "本地收藏", "设置", "意见反馈")));
        // Position 2 is the local-favorites item. The header below opens UserPageActivity with the
        // signed-in user as its user extra.
        menu.performItemClick(menu.getChildAt(2), 2, menu.getItemIdAtPosition(2));
        assertEquals(LocalFavoriteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.ll_uc_header).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(UserPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(me.id, ((User) page.getSerializableExtra("user")).id);
    }

    @Test
    public void backClosesTheMenuThenLeavesOnTheSecondPress() throws Exception {
        signIn(1001);
        launch();
        main.findViewById(R.id.iv_up).performClick();
        frames();
        // The first back press only closes the drawer and shows no toast. The second shows the
        // exit toast. After 600 ms the activity is still open, and a third press 600 ms later
        // still finishes it.
        main.onBackPressed();
        frames();
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(main.findViewById(R.id.navdrawer)));
        assertNull(ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertEquals("再按一次退出程序...", ShadowToast.getTextOfLatestToast());
        idle(600);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        idle(600);
        assertTrue(main.isFinishing());
    }

    private AlertDialog updateDialog(AlertDialog previous) {
        // Relaunches and waits until a dialog other than previous is the latest one, or until the
        // update preference reads false. Returns the latest dialog, which is previous itself when
        // no new one appeared.
        launch();
        waitFor("version check", () -> ShadowAlertDialog.getLatestAlertDialog() != previous
                || !PreferenceUtils.instance().getBoolean("update", true));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void anOlderBuildIsOfferedTheUpdate() {
        // Setting versionCode to 0 makes the installed build older than the offered one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        AlertDialog offer = updateDialog(null);
        assertEquals("软件升级", shadowOf(offer).getTitle().toString());
        // After remind-later, relaunching at once shows no new dialog, so the same instance comes
        // back.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 稍后提醒
        idle(10);
        assertSame(offer, updateDialog(offer));
        // Moving update_remind_later 25 hours into the past brings the offer back as a new dialog.
        PreferenceUtils.instance().putLong("update_remind_later", System.currentTimeMillis() - 25 * 3600 * 1000L);
        AlertDialog later = offer;
        offer = updateDialog(later);
        assertNotSame(later, offer);
        // After skip, no new offer appears. Clearing update_jump_version makes it appear again.
        offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // 跳过
        idle(10);
        assertSame(offer, updateDialog(offer));
        PreferenceUtils.instance().putString("update_jump_version", "");
        AlertDialog skipped = offer;
        offer = updateDialog(skipped);
        assertNotSame(skipped, offer);
        // The download button starts UpdateService with an APK URL ending in .apk.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 下载
        idle(10);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
        assertTrue(download.getStringExtra(UpdateService.APK_URL).endsWith(".apk"));
    }

    @Test
    public void theCachedFirstPageShowsWithoutTheNetwork() {
        launch();
        // More than one item shows that a page has loaded from the network. The offline relaunch
        // must then show it from the cache together with the network error.
        waitFor("hot feed", () -> count(MainActivity.TAB_HOT) > 1);
        offline();
        launch();
        waitFor("cached hot feed", () -> shown(tabView(MainActivity.TAB_HOT)).contains("橘猫晒太阳"));
        assertTrue(shown(main.findViewById(R.id.realtabcontent)).contains(main.getString(R.string.network_error)));
    }
}
