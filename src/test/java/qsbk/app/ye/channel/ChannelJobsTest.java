/*
 * Exercises the channel screens through the real activities under Robolectric. Tests open screens,
 * click views and hand results back through the shadow activities, then compare what is drawn with
 * answers fetched straight from the server through api and post. The shown helpers flatten a view
 * tree's visible text into one string, which waitFor conditions and assertions search. channelTab
 * and loaded wait for known text before returning, so later steps can rely on a filled list or
 * header. Tests that change data call freshUser and make names unique with System.nanoTime, so
 * counts and names do not clash between tests.
 */
package qsbk.app.ye.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.ye.AppTest;
import qsbk.app.ye.R;
import qsbk.app.ye.model.BaseModel;
import qsbk.app.ye.model.BaseValueObject;
import qsbk.app.ye.model.ChannelDetailModel;
import qsbk.app.ye.model.ChannelModel;
import qsbk.app.ye.model.IModelListener;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.Channel;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.network.ChannelReqAction;
import qsbk.app.ye.ui.MainActivity;
import qsbk.app.ye.ui.SearchActivity;
import qsbk.app.ye.ui.WebViewActivity;
import qsbk.app.ye.ui.base.BrowseLargeImageActivity;
import qsbk.app.ye.ui.channel.ChannelAdministrateActivity;
import qsbk.app.ye.ui.channel.ChannelCreateActivity;
import qsbk.app.ye.ui.channel.ChannelDetailActivity;
import qsbk.app.ye.ui.login.LoginActivity;
import qsbk.app.ye.ui.share.ShareChannelActivity;
import qsbk.app.ye.ui.user.FavouriteChannelActivity;
import qsbk.app.ye.util.PreferenceUtils;

/** Channels and the channel tab's banners, run against the replacement server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelJobsTest extends AppTest {

    /**
     * Walks the tree depth first and appends each visible TextView's text followed by '|'. For
     * example, visible texts "A" and "B" with a gone "C" between them give "A|B|". The '|'
     * separators let callers match neighbouring texts, as in the "name|manage" check in
     * createChannel.
     */
    private static String shown(View v) {
        StringBuilder sb = new StringBuilder();
        // Returning before any child is visited drops a hidden view's whole subtree, so text on a
        // hidden view can never satisfy a wait.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(shown(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * Starts from the decor view so dialogs-free window content, including action bars and
     * headers, is searched as well as the content view.
     */
    private static String shown(Activity a) {
        return shown(a.getWindow().getDecorView());
    }

    /**
     * Builds a fresh MainActivity and clicks the tab indicator at index 1 of the TabWidget. It
     * returns only after a known channel name appears, so callers can click list rows right away.
     */
    private static MainActivity channelTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        // The channel name is a marker that the channel list has come back from the server and
        // been bound.
        waitFor("channel list", 100, () -> shown(main).contains("萌宠"));
        return main;
    }

    /**
     * Only the id is set. The name, owner and counts that loaded waits for therefore have to be
     * fetched by the detail screen itself.
     */
    private static Channel channel(long id) {
        Channel c = new Channel();
        c.id = id;
        return c;
    }

    /**
     * Asks for tag_info with the currently stored token, so fields such as relation describe the
     * signed-in user. Tests use the result as the server's own record to compare the screens
     * against.
     */
    private static JsonObject tagInfo(long id) throws Exception {
        return api("tag/detail?tag_id=" + id + "&tag_info_flag=true&token=" + PreferenceUtils.instance().getToken()).getAsJsonObject("tag_info");
    }

    /** Picks a picture in the gallery and crops it with the crop library, as a user would. */
    private static void pickCover(Activity a) throws Exception {
        // Clicking the cover opens a dialog; item 1 is the second entry, which starts an activity
        // for result that is captured next as the gallery pick.
        a.findViewById(R.id.cover).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // Writes a real 64 by 64 JPEG into the cache dir to stand as the picked picture.
        // cancelledCropKeepsTheChannelCover later names the same file.
        File jpg = new File(a.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivering the pick result makes the activity start the crop activity for result, which
        // the next line picks up.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        // Runs the crop library's own activity with the intent the app built, so the crop output
        // is a real file.
        CropImageActivity cropper = open(CropImageActivity.class, crop.intent);
        // The condition clicks Done every time it is checked. The wait ends at the first check
        // after which the cropper is finishing.
        waitFor("cropped", 100, () -> cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick() && cropper.isFinishing());
        // Hands the cropper's own result code and intent back to the activity that asked for the
        // crop, completing the round trip by hand.
        shadowOf(a).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /**
     * Waits for the owner label in the header, which only shows once the channel detail has come
     * back from the server.
     */
    private static ChannelDetailActivity loaded(Intent intent) {
        ChannelDetailActivity detail = open(ChannelDetailActivity.class, intent);
        waitFor("channel header", 100, () -> shown(detail).contains("道主"));
        return detail;
    }

    private static ChannelDetailActivity loaded(long id) {
        return loaded(new Intent().putExtra("channel", channel(id)));
    }

    @Test
    public void viewChannelFromChannelTab() throws Exception {
        MainActivity main = channelTab();
        ListView list = main.findViewById(R.id.list);
        // The first data row sits after the header views, so getHeaderViewsCount is its position.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Channel listed = (Channel) intent.getSerializableExtra("channel");
        ChannelDetailActivity detail = loaded(intent);
        // Page 0 of the channel's pictures, fetched directly, gives the expected order of the
        // grid.
        JsonObject page = api("tag/detail?tag_id=" + listed.id + "&page=0");
        AdapterView<?> grid = detail.findViewById(R.id.list);
        // The count must be strictly greater than the page size. With 10 pictures the wait ends
        // only at 11 items or more.
        waitFor("videos", 100, () -> grid.getCount() > page.getAsJsonArray("pic_list").size());
        String screen = shown(detail);
        // The header must join the owner label and the author name with one space, and follows and
        // video count in the form "N人关注 · M个视频".
        assertTrue(screen, screen.contains(listed.name) && screen.contains("道主 " + listed.author.name)
                && screen.contains(listed.follow + "人关注 · " + listed.count + "个视频"));
        assertTrue(screen.contains(page.getAsJsonArray("pic_list").get(0).getAsJsonObject().get("content").getAsString()));
        // Positions 0 to size-1 must be Articles in the server's order; a non-Article item there
        // fails the cast.
        for (int i = 0; i < page.getAsJsonArray("pic_list").size(); i++) {
            assertEquals(page.getAsJsonArray("pic_list").get(i).getAsJsonObject().get("id").getAsLong(), ((Article) grid.getItemAtPosition(i)).id);
        }
    }

    @Test
    public void channelLoadsEveryPage() throws Exception {
        JsonObject owner = signUp("wx");
        // The nanoTime suffix makes the channel name unique so tag/add does not reject it as
        // taken.
        long id = post("tag/add", "name=c" + System.nanoTime() + "&token=" + owner.get("token").getAsString()).get("id").getAsLong();
        for (int i = 0; i < 23; i++) {
            newVideo(owner, id);
        }
        AdapterView<?> grid = loaded(id).findViewById(R.id.list);
        // Each check performs one upward drag on the grid, then counts the Articles it holds.
        waitFor("all 23 videos", 100, () -> {
            long t = SystemClock.uptimeMillis();
            for (int y : new int[] {390, 200, 0}) {
                // t += 50 inside the call makes the down time the old t and the event time t+50.
                // From t0 that gives down (t0, t0+50) at y 390, move (t0+50, t0+100) at 200, and
                // move (t0+100, t0+150) at 0.
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t += 50, y == 390 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, y, 0));
            }
            // The up event lands 2000 ms after the last move, at t0+2150, at the same spot the
            // drag ended.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 50, 0, 0));
            // Only Article items are counted, so headers, footers or other entries in the adapter
            // do not reach the 23.
            return IntStream.range(0, grid.getAdapter().getCount()).filter(i -> grid.getAdapter().getItem(i) instanceof Article).count() == 23;
        });
    }

    /** What the model hands its listener: the value on success, the error code on failure. */
    private static <V extends BaseValueObject> List<Object> results(BaseModel<V> model) {
        // Entries arrive in callback order. A success adds the value object and a failure adds the
        // Integer error code, so a test can tell them apart by type.
        List<Object> got = new ArrayList<>();
        model.addListener(new IModelListener<V>() {
            @Override public void onModelSuccessed(V value) { got.add(value); }
            @Override public void onModelFailed(int errorcode, String errmsg) { got.add(errorcode); }
            @Override public void onProgressUpdated(long progress, long totalProgress) { }
        });
        return got;
    }

    @Test
    public void channelModelsLoadWithoutACacheOrAPictureList() throws Exception {
        ChannelReqAction req = new ChannelReqAction();
        // Asks the request to load from cache when no cache has been written, and the model must
        // still deliver a value rather than an error.
        req.setLoadCache(true);
        ChannelModel channels = new ChannelModel(req, null);
        List<Object> listed = results(channels);
        channels.dealData();
        waitFor("channel list", () -> !listed.isEmpty());
        // Index 0 is the first callback; an Integer here would mean the load failed.
        assertTrue(listed.toString(), listed.get(0) instanceof BaseValueObject);

        ChannelDetailModel detail = new ChannelDetailModel(11, true);
        List<Object> shown = results(detail);
        // dealData starts the load and its callback fills index 0 of the list.
        detail.dealData();
        waitFor("channel detail", () -> !shown.isEmpty());
        // Feeds an answer holding only tag_info and no picture list straight into the model. The
        // value at index 1 shows the model accepts that shape.
        detail.onSuccessInNet("{\"err\":0,\"tag_info\":" + tagInfo(11) + "}");
        assertTrue(shown.toString(), shown.get(1) instanceof BaseValueObject);
    }

    @Test
    public void followAndUnfollowChannel() throws Exception {
        // With the account cleared, the action button must send the guest to LoginActivity instead
        // of following.
        PreferenceUtils.instance().clearAccount();
        ChannelDetailActivity guest = loaded(12);
        guest.findViewById(R.id.channel_administrate).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        freshUser();
        // The follower count is read from the server before the click, so the checks below need no
        // fixed starting number.
        int before = tagInfo(12).get("follow").getAsInt();
        ChannelDetailActivity detail = loaded(12);
        TextView button = detail.findViewById(R.id.channel_administrate);
        assertEquals("关注", button.getText().toString());
        button.performClick();
        waitFor("followed", 100, () -> "已关注".equals(button.getText().toString()));
        // A follow must raise the server count by exactly one and set relation to 1 for this user.
        assertEquals(before + 1, tagInfo(12).get("follow").getAsInt());
        assertEquals(1, tagInfo(12).get("relation").getAsInt());
        button.performClick();
        waitFor("unfollowed", 100, () -> "关注".equals(button.getText().toString()));
        // Unfollowing must bring the count back to its value before the test.
        assertEquals(before, tagInfo(12).get("follow").getAsInt());
    }

    @Test
    public void manageMyChannel() throws Exception {
        freshUser();
        long id = post("tag/add", "name=c" + System.nanoTime() + "&description=old&token=" + PreferenceUtils.instance().getToken()).get("id").getAsLong();
        ChannelDetailActivity detail = loaded(id);
        // The owner sees the manage label on the action button instead of the follow label.
        assertTrue(shown(detail).contains("管理频道"));
        detail.findViewById(R.id.channel_administrate).performClick();
        ShadowActivity.IntentForResult manage = shadowOf(detail).getNextStartedActivityForResult();
        // The detail screen must start management with request code 2000, and the result is handed
        // back with that same intent below.
        assertEquals(2000, manage.requestCode);
        ChannelAdministrateActivity admin = open(ChannelAdministrateActivity.class, manage.intent);
        pickCover(admin);
        ((TextView) admin.findViewById(R.id.description)).setText("新的描述");
        admin.findViewById(R.id.tv_action).performClick();
        waitFor("saved", 100, admin::isFinishing);
        // The toast text is checked after the activity finishes, so it is the save's own toast.
        assertEquals("资料更新成功！", ShadowToast.getTextOfLatestToast());
        JsonObject info = tagInfo(id);
        assertEquals("新的描述", info.get("description").getAsString());
        String cover = info.get("pic_url").getAsString();
        // The server stored the uploaded cover under its tag upload path, proving the crop file
        // was sent.
        assertTrue(cover, cover.startsWith("http://media.ye.example/up/tag/"));

        // The two activities are built separately, so the management result is passed to the
        // detail screen by hand. The detail screen must then show the new description.
        shadowOf(detail).receiveResult(manage.intent, Activity.RESULT_OK, shadowOf(admin).getResultIntent());
        assertTrue(shown(detail).contains("新的描述"));
        detail.findViewById(R.id.avatar).performClick();
        // Tapping the avatar after the update must open the new cover's address, not the old one.
        assertEquals(cover, shadowOf(detail).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void viewChannelCoverFullSize() throws Exception {
        ChannelDetailActivity detail = loaded(11);
        detail.findViewById(R.id.avatar).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(tagInfo(11).get("pic_url").getAsString(), intent.getStringExtra("url"));
        BrowseLargeImageActivity large = open(BrowseLargeImageActivity.class, intent);
        // A gone loading view marks the end of the load; the next line then requires that an image
        // was actually set.
        waitFor("image shown", 100, () -> large.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertTrue(((SimpleDraweeView) large.findViewById(R.id.iv_float_image)).getHierarchy().hasImage());
        // A tap on the wrapper closes the viewer.
        large.findViewById(R.id.wrapper).performClick();
        assertTrue(large.isFinishing());
    }

    @Test
    public void shareChannel() throws Exception {
        MainActivity main = channelTab();
        ListView list = main.findViewById(R.id.list);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        ChannelDetailActivity detail = loaded(shadowOf(main).getNextStartedActivity());
        // Waits for the join label and more than one grid item, so the channel is fully loaded
        // before sharing.
        waitFor("videos", 100, () -> shown(detail).contains("我要参与") && ((AdapterView<?>) detail.findViewById(R.id.list)).getCount() > 1);
        detail.findViewById(R.id.share).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        Channel shared = (Channel) intent.getSerializableExtra("obj");
        ShareChannelActivity sheet = open(ShareChannelActivity.class, intent);
        GridView grid = sheet.findViewById(R.id.grid);
        // Every option is checked: no option may be the save-locally item. The copy-link option is
        // clicked when it is found.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            assertTrue(!"保存到本地".equals(grid.getAdapter().getItem(i)));
            if ("复制链接".equals(grid.getAdapter().getItem(i))) grid.performItemClick(null, i, 0);
        }
        ClipboardManager clip = (ClipboardManager) sheet.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold the share url of the Channel passed to the share sheet.
        assertEquals(shared.share.url, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void searchChannelsAndUsersFromChannelTab() throws Exception {
        MainActivity main = channelTab();
        main.findViewById(R.id.tv_search).performClick();
        SearchActivity search = open(SearchActivity.class, shadowOf(main).getNextStartedActivity());
        EditText keyword = search.findViewById(R.id.tv_search);
        // No submit action is sent, so the search has to start from the text change alone.
        keyword.setText("萌");
        waitFor("channel found", 100, () -> shown(search).contains("萌宠"));
        ListView channels = search.findViewById(R.id.channel_list);
        channels.performItemClick(null, channels.getHeaderViewsCount(), 0);
        // The first channel row must open channel 11.
        assertEquals(11, ((Channel) shadowOf(search).getNextStartedActivity().getSerializableExtra("channel")).id);

        // The prefix is 7 characters and the nanoTime suffix adds many more, so the name is longer
        // than 12 characters and no channel can have it.
        String unknown = "没有这样的频道" + System.nanoTime();
        keyword.setText(unknown);
        waitFor("create tip", 100, () -> search.findViewById(R.id.create_channel).getVisibility() == View.VISIBLE);
        // The tip keeps the first 12 characters, which are the 7-character prefix plus the first 5
        // digits, and then adds "...".
        assertEquals("找不到 " + unknown.substring(0, 12) + "... 频道?你可以选择", ((TextView) search.findViewById(R.id.tips)).getText().toString());
        search.findViewById(R.id.create).performClick();
        assertEquals(ChannelCreateActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        // The keyword is cleared before switching to the user tab, so the new text starts a fresh
        // user search.
        search.findViewById(R.id.iv_clear).performClick();
        search.findViewById(R.id.ll_tab_user).performClick();
        keyword.setText("小叶");
        ListView users = search.findViewById(R.id.user_list);
        waitFor("user found", 100, () -> shown(users).contains("小叶"));
        users.performItemClick(null, users.getHeaderViewsCount(), 0);
        // The first user row must carry user id 1001 in the started intent.
        assertEquals(1001, ((User) shadowOf(search).getNextStartedActivity().getSerializableExtra("user")).id);
    }

    @Test
    public void userSearchPagesToTheLastResult() throws Exception {
        // A base-36 nanoTime key makes the 21 sign-ups match only this test's search.
        String key = "pg" + Long.toString(System.nanoTime(), 36);
        for (int i = 0; i < 21; i++) {
            // Each sign-up needs its own login and openid, made unique by the index suffix.
            post("user/signup", "login=" + key + "_" + i + "&type=wx&openid=wx-" + key + "-" + i);
        }
        SearchActivity search = open(SearchActivity.class, new Intent());
        search.findViewById(R.id.ll_tab_user).performClick();
        ((EditText) search.findViewById(R.id.tv_search)).setText(key);
        ListView users = search.findViewById(R.id.user_list);
        waitFor("all 21 users", 100, () -> {
            // Each check moves to the last row, so reaching the end of the list is what lets more
            // pages arrive. Header and footer views are left out of the count of 21.
            users.setSelection(users.getCount() - 1);
            return users.getCount() - users.getHeaderViewsCount() - users.getFooterViewsCount() == 21;
        });
    }

    @Test
    public void cancelledCropKeepsTheChannelCover() throws Exception {
        freshUser();
        long id = post("tag/add", "name=c" + System.nanoTime() + "&description=d&token=" + PreferenceUtils.instance().getToken()).get("id").getAsLong();
        ChannelDetailActivity detail = loaded(id);
        detail.findViewById(R.id.channel_administrate).performClick();
        ChannelAdministrateActivity admin = open(ChannelAdministrateActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent);
        admin.findViewById(R.id.cover).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(admin).getNextStartedActivityForResult();
        // The pick is answered without pickCover's file step; the crop request that follows is
        // then cancelled with no data.
        shadowOf(admin).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(admin.getCacheDir(), "gallery.jpg"))));
        // A cancelled crop returns RESULT_CANCELED with a null intent, and saving must still work.
        shadowOf(admin).receiveResult(shadowOf(admin).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        admin.findViewById(R.id.tv_action).performClick();
        waitFor("saved", 100, admin::isFinishing);
        // The returned channel must keep the same cover the server still has.
        assertEquals(tagInfo(id).get("pic_url").getAsString(), ((Channel) shadowOf(admin).getResultIntent().getSerializableExtra("channel")).pic_url);
    }

    @Test
    public void createChannel() throws Exception {
        freshUser();
        SearchActivity search = open(SearchActivity.class, new Intent());
        search.findViewById(R.id.create).performClick();
        ChannelCreateActivity create = open(ChannelCreateActivity.class, shadowOf(search).getNextStartedActivity());
        EditText name = create.findViewById(R.id.name);
        EditText description = create.findViewById(R.id.description);
        create.findViewById(R.id.create).performClick();
        // Creating with an empty name must be refused with this toast.
        assertEquals("请输入频道名...", ShadowToast.getTextOfLatestToast());
        // 23 characters are typed but only 20 are kept, and the counter reads "20/20".
        name.setText("一二三四五六七八九十一二三四五六七八九十多出来");
        assertEquals(20, name.getText().length());
        assertEquals("20/20", ((TextView) create.findViewById(R.id.text_num)).getText().toString());
        // Replacing the NUL chars of a 250-char array builds 250 copies of one character; only 240
        // are kept.
        description.setText(new String(new char[250]).replace('\0', '字'));
        assertEquals(240, description.getText().length());
        assertEquals("240/240", ((TextView) create.findViewById(R.id.words_num)).getText().toString());

        // The modulo keeps at most 8 digits, so the name has at most 9 characters, well under the
        // 20 limit.
        String unique = "新" + System.nanoTime() % 100000000;
        name.setText(unique);
        description.setText("我的频道");
        pickCover(create);
        create.findViewById(R.id.create).performClick();
        waitFor("created", 100, create::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("您的频道已经创建成功"));
        // After creating, the activity must start the detail screen with the new Channel.
        Intent opened = shadowOf(create).getNextStartedActivity();
        Channel made = (Channel) opened.getSerializableExtra("channel");
        // In the flattened text the new name must sit right before the manage label, meaning the
        // creator owns the channel.
        assertTrue(shown(loaded(opened)).contains(unique + "|管理频道|"));
        JsonObject info = tagInfo(made.id);
        assertEquals(unique, info.get("name").getAsString());
        assertEquals("我的频道", info.get("description").getAsString());
        assertTrue(info.get("pic_url").getAsString().startsWith("http://media.ye.example/up/tag/"));

        // A second create with the same name must show the tips view and the name-taken toast.
        ChannelCreateActivity again = open(ChannelCreateActivity.class, new Intent());
        ((EditText) again.findViewById(R.id.name)).setText(unique);
        again.findViewById(R.id.create).performClick();
        waitFor("name taken", 100, () -> again.findViewById(R.id.tips).getVisibility() == View.VISIBLE);
        assertEquals("频道名已存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myFavouriteChannels() throws Exception {
        freshUser();
        String token = PreferenceUtils.instance().getToken();
        String mine = "收" + System.nanoTime() % 100000000;
        // The user both owns one channel and follows channel 12, so the list must show both kinds.
        post("tag/add", "name=" + mine + "&token=" + token);
        post("tag/follow", "tag_id=12&token=" + token);
        FavouriteChannelActivity favourites = open(FavouriteChannelActivity.class, new Intent());
        waitFor("channels", 100, () -> shown(favourites).contains(mine) && shown(favourites).contains("旅行"));
        ListView list = favourites.findViewById(R.id.list);
        // The row after the first data row must open channel 12, which fixes the order as the
        // owned channel first and the followed one second.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        assertEquals(12, ((Channel) shadowOf(favourites).getNextStartedActivity().getSerializableExtra("channel")).id);
    }

    @Test
    public void rotatedFavouriteChannelsKeepOneList() throws Exception {
        freshUser();
        ActivityController<FavouriteChannelActivity> favourites = Robolectric.buildActivity(FavouriteChannelActivity.class, new Intent()).setup();
        // Recreating the activity, as on rotation, must still leave exactly one child in the
        // container.
        favourites.recreate();
        assertEquals(1, ((ViewGroup) favourites.get().findViewById(R.id.container)).getChildCount());
    }

    @Test
    public void channelTabBannersOpenWebPageAndChannel() throws Exception {
        MainActivity main = channelTab();
        ViewPagerEx pager = findPager(main.findViewById(R.id.slider));
        // Waits until the slider's pager has built its pages before clicking them.
        waitFor("banners", 100, () -> pager.getChildCount() > 0);
        Set<String> opened = new HashSet<>();
        Intent web = null;
        // Each page is clicked in turn. Any target other than WebViewActivity must be channel 11,
        // and the web intent is kept to open below.
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            opened.add(next.getComponent().getClassName());
            if (next.getComponent().getClassName().equals(WebViewActivity.class.getName())) web = next;
            else assertEquals(11, ((Channel) next.getSerializableExtra("channel")).id);
        }
        // Exactly two distinct targets: the web page and the channel screen.
        assertEquals(2, opened.size());
        WebViewActivity page = open(WebViewActivity.class, web);
        // The web view must have loaded the banner's page address.
        assertEquals("http://app.example/policy.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /**
     * Depth-first search that returns the first ViewPagerEx in the tree, or null when none is
     * found.
     */
    private static ViewPagerEx findPager(View v) {
        if (v instanceof ViewPagerEx) return (ViewPagerEx) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ViewPagerEx p = findPager(((ViewGroup) v).getChildAt(i));
            if (p != null) return p;
        }
        return null;
    }
}
