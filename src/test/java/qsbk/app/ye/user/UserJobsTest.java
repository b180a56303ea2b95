/*
 * Tests user pages, follow lists and profile editing against the backend, which is read through
 * api. Screens are built with Robolectric. start opens the target type from what next returns for
 * the calling activity, so a flow can pass from screen to screen, while userPage and edit open a
 * screen directly from a User extra. Results are checked on screen (texts, and list counts in the
 * user page's pager tabs) and on the server through get, which reads a user with the current
 * token. Tests that change follows or profile fields work on a user from freshUser.
 */
package qsbk.app.ye.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.ye.AppTest;
import qsbk.app.ye.R;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.ui.MainActivity;
import qsbk.app.ye.ui.user.EditActivity;
import qsbk.app.ye.ui.user.EditDescActivity;
import qsbk.app.ye.ui.user.UserListActivity;
import qsbk.app.ye.ui.user.UserPageActivity;
import qsbk.app.ye.ui.video.VideoDetailActivity;
import qsbk.app.ye.util.PreferenceUtils;

public class UserJobsTest extends AppTest {

    @Test
    public void videoAuthorOpensTheirPageWithVideosAndChannels() throws Exception {
        // The first feed entry of user 1002 supplies a real article, so the detail screen has an
        // author to open.
        Article article = new Gson().fromJson(api("user/1002/pic").getAsJsonArray("feeds").get(0), Article.class);
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class).putExtra("article", article)).setup().get();
        detail.findViewById(R.id.rl_video_author).performClick();
        UserPageActivity page = start(detail, UserPageActivity.class);
        // The user info loads asynchronously, so the test waits for the intro before reading the
        // other fields.
        waitFor("user info", () -> text(page, R.id.tv_intro).equals("旅行中"));
        assertEquals("阿山", text(page, R.id.tv_name));
        assertEquals("上海", text(page, R.id.tv_location));
        assertEquals("4", text(page, R.id.tv_video_count));
        assertEquals("2", text(page, R.id.tv_channel_count));
        // count returns -1 until the pager's fragment has a view, so waitFor keeps polling through
        // that state.
        waitFor("videos", () -> count(page, 0) == 4);
        View grid = list(page, 0);
        View more = grid.findViewById(R.id.ll_load_more);
        // The load-more row stays visible while more pages may follow.
        assertEquals(View.VISIBLE, more.getVisibility());
        // After scrolling far down, the title bar shows the user's name.
        page.getScrollView().scrollTo(0, 5000);
        assertEquals("阿山", text(page, R.id.tv_title));
        // drag with 5 items moves the finger up by the grid's full height, which asks for the next
        // page. That page adds nothing and hides load-more, leaving 4 videos.
        drag(grid, 5);
        waitFor("last page", () -> more.getVisibility() == View.GONE);
        assertEquals(4, count(page, 0));
        // Clicking the channel tab header moves the pager to page 1, and its list fills with the
        // two channels.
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
        // On your own page the action button reads as the edit-profile label instead of a follow
        // label.
        waitFor("own page", () -> text(page, R.id.btn_action).equals("编辑资料"));
        assertEquals("小叶", text(page, R.id.tv_name));
    }

    @Test
    public void followAndUnfollowFromTheirPage() throws Exception {
        freshUser();
        UserPageActivity page = userPage(1003);
        // The button text is waited for because the page learns the follow state asynchronously.
        waitFor("follow button", () -> text(page, R.id.btn_action).equals("关注她"));
        int fans = get(1003).get("followed_count").getAsInt();
        // The label changes at once, before the server answers. ll_action is enabled again when
        // the request ends, and only then is the fan count compared, which has gone up by one.
        page.findViewById(R.id.ll_action).performClick();
        assertEquals("已关注", text(page, R.id.btn_action));
        waitFor("followed", () -> page.findViewById(R.id.ll_action).isEnabled());
        assertEquals(fans + 1, get(1003).get("followed_count").getAsInt());
        assertTrue(get(1003).get("is_follow").getAsBoolean());
        // Unfollowing restores the label and the original fan count on the server.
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
        ListView list = follows.findViewById(R.id.list);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        waitFor("rows", () -> rows(list).getCount() == 2);
        // row returns the follow button from the row with that name. Following from the row
        // changes its label at once, and later the server shows 1002 as followed.
        TextView follow = row(list, "阿山");
        assertEquals("关注", follow.getText().toString());
        follow.performClick();
        assertEquals("已关注", follow.getText().toString());
        waitFor("followed on server", () -> get(1002).get("is_follow").getAsBoolean());

        // tv_follow_count opens the fans list, whose title differs from the list that
        // tv_friend_count opened.
        page.findViewById(R.id.tv_follow_count).performClick();
        assertEquals("她的粉丝", text(start(page, UserListActivity.class), R.id.tv_title));

        UserPageActivity his = userPage(1002);
        waitFor("user info", () -> text(his, R.id.tv_name).equals("阿山"));
        his.findViewById(R.id.tv_follow_count).performClick();
        UserListActivity fans = start(his, UserListActivity.class);
        ListView fanList = fans.findViewById(R.id.list);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        waitFor("fans", () -> rows(fanList).getCount() >= 2);
        // Following yourself from a fans row is refused with a toast, and the row's label stays as
        // it was.
        TextView self = row(fanList, me.name);
        self.performClick();
        waitFor("refused", () -> "不能关注自己".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("关注", self.getText().toString());
    }

    @Test
    public void editMyProfileFromMyPage() throws Exception {
        User me = freshUser();
        UserPageActivity page = userPage(me.id);
        waitFor("own page", () -> text(page, R.id.btn_action).equals("编辑资料"));
        page.findViewById(R.id.ll_action).performClick();
        EditActivity edit = start(page, EditActivity.class);
        EditText name = edit.findViewById(R.id.et_nick_name);
        name.setText("新" + me.name);
        // The IME done action saves the nickname, and the toast shows that the save has finished.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("name saved", () -> "昵称已保存".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("新" + me.name, get(me.id).get("name").getAsString());

        edit.findViewById(R.id.ll_sex).performClick();
        // Item 1 of the sex dialog appears on screen as 女 and is sent as f.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("女", text(edit, R.id.tv_sex));
        waitFor("sex saved", () -> "性别已保存".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("f", get(me.id).get("gender").getAsString());

        // month is zero-based as in DatePickerDialog, so 4 is May and the saved value is
        // 1996-05-20.
        pickBirthday(edit, 1996, 4, 20);
        assertEquals("1996-05-20", get(me.id).get("birthday").getAsString());
        // The sign shown must match the astrology value the server holds for the new birthday.
        assertEquals(get(me.id).get("astrology").getAsString(), text(edit, R.id.tv_astrology));

        // Back finishes the edit screen with a result intent. That intent is fed to the page's
        // pending request, so the page shows the new name.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("新" + me.name, text(page, R.id.tv_name));
    }

    @Test
    public void birthdayPickerAfterRotationSavesThePickedDate() throws Exception {
        User me = freshUser();
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("user", me)).setup();
        controller.get().findViewById(R.id.ll_astrology).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is opened and the activity is then recreated. The fragment tagged
        // EditActivity must be gone afterwards, and a new picker must still save the date: 1995,
        // 0, 8 becomes 1995-01-08.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        EditActivity edit = controller.get();
        assertNull(edit.getSupportFragmentManager().findFragmentByTag("EditActivity"));
        pickBirthday(edit, 1995, 0, 8);
        assertEquals("1995-01-08", get(me.id).get("birthday").getAsString());
    }

    /** Opens the birthday picker on the edit page, picks the date and waits until it is saved. */
    private static void pickBirthday(EditActivity edit, int year, int month, int day) {
        edit.findViewById(R.id.ll_astrology).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is a DialogFragment tagged EditActivity whose dialog is a DatePickerDialog.
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) edit.getSupportFragmentManager()
                .findFragmentByTag("EditActivity")).getDialog();
        date.updateDate(year, month, day);
        press(date, DialogInterface.BUTTON_POSITIVE);
        waitFor("birthday saved", () -> "生日已保存".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cityPickedOnTheWheelsIsSent() throws Exception {
        User me = freshUser();
        EditActivity edit = edit(me);
        edit.findViewById(R.id.ll_location).performClick();
        // Waits for the location fragment to be added, then idles so its dialog and wheels are
        // built.
        waitFor("city list", () -> edit.getSupportFragmentManager().findFragmentByTag("SelectLocationDialogFragment") != null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) edit.getSupportFragmentManager()
                .findFragmentByTag("SelectLocationDialogFragment")).getDialog();
        // The province wheel is dragged 2 items and the city wheel 1, which selects the expected
        // pair. The shown value and the sent value join the two names with a middle dot.
        drag(dialog.findViewById(R.id.province), 2);
        drag(dialog.findViewById(R.id.city), 1);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("广东 · 深圳", text(edit, R.id.tv_location));
        waitFor("location saved", () -> "所在地已保存".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("广东 · 深圳", get(me.id).get("location").getAsString());
    }

    @Test
    public void unsavedNicknameAsksOnBack() throws Exception {
        User me = freshUser();
        EditActivity edit = edit(me);
        ((EditText) edit.findViewById(R.id.et_nick_name)).setText("未存" + me.name);
        // Back with an unsaved nickname asks first and keeps the screen open. The negative button
        // leaves without saving, so both the result intent and the server keep the old name.
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(edit.isFinishing());
        assertEquals(me.name, ((User) shadowOf(edit).getResultIntent().getSerializableExtra("user")).name);
        assertEquals(me.name, get(me.id).get("name").getAsString());

        EditActivity again = edit(me);
        String saved = "存了" + me.name;
        ((EditText) again.findViewById(R.id.et_nick_name)).setText(saved);
        again.onBackPressed();
        // The positive button saves before leaving. The next back then finishes at once, because
        // nothing is left unsaved.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("name saved", () -> "昵称已保存".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(saved, get(me.id).get("name").getAsString());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void editMySelfIntroduction() throws Exception {
        User me = freshUser();
        EditActivity edit = edit(me);
        edit.findViewById(R.id.ll_desc).performClick();
        Intent open = shadowOf(edit).getNextStartedActivity();
        EditDescActivity desc = Robolectric.buildActivity(EditDescActivity.class, open).setup().get();
        // The counter shows what is left of 500, and each CJK character counts as 2. So 251 of
        // them give 500 - 502 = -2, and 爱拍ab gives 500 - (2×2 + 2×1) = 494.
        assertEquals("500/500", text(desc, R.id.tv_count));
        EditText content = desc.findViewById(R.id.et_content);
        // A char array of 251 zero chars, with each one replaced, gives a string of 251
        // characters.
        content.setText(new String(new char[251]).replace("\0", "长"));
        assertEquals("-2/500", text(desc, R.id.tv_count));
        desc.findViewById(R.id.tv_action).performClick();
        // Over the limit, the save action leaves the screen open.
        assertFalse(desc.isFinishing());
        content.setText("爱拍ab");
        assertEquals("494/500", text(desc, R.id.tv_count));
        desc.findViewById(R.id.tv_action).performClick();
        assertTrue(desc.isFinishing());
        // The result is passed back by hand. EditActivity then shows the intro and saves it to the
        // server.
        shadowOf(edit).receiveResult(open, shadowOf(desc).getResultCode(), shadowOf(desc).getResultIntent());
        assertEquals("爱拍ab", text(edit, R.id.tv_desc));
        waitFor("intro saved", () -> "签名已保存".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("爱拍ab", get(me.id).get("intro").getAsString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarFromTheGalleryIsCroppedAndUploaded() throws Exception {
        User me = freshUser();
        EditActivity edit = edit(me);
        edit.findViewById(R.id.rl_avatar).performClick();
        // Item 1 of the avatar dialog picks from the gallery, which starts ACTION_PICK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 400x300 solid green PNG written to the cache directory is returned as the picked
        // image.
        File png = new File(edit.getCacheDir(), "gallery.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Intent cropIntent = shadowOf(edit).getNextStartedActivity();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        View done = crop.findViewById(com.soundcloud.android.crop.R.id.btn_done);
        // The done click is retried inside waitFor until the crop screen has loaded the image and
        // finishes.
        waitFor("cropped", () -> done.performClick() && crop.isFinishing());
        shadowOf(edit).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        waitFor("uploaded", () -> "上传头像成功".equals(ShadowToast.getTextOfLatestToast()));
        // The server's head URL must contain /up/head/ and match the user stored in preferences.
        String head = get(me.id).get("headurl").getAsString();
        assertTrue(head, head.contains("/up/head/"));
        assertEquals(head, PreferenceUtils.instance().getUser().headurl);
    }

    private static void press(android.app.Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditActivity edit(User me) {
        return Robolectric.buildActivity(EditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("user", me)).setup().get();
    }

    private static void drag(View wheel, int items) {
        // dy is a fifth of the wheel height per item and is negative, so the finger moves up. For
        // example, a 500 px wheel with items 2 gives -200 px.
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f, dy = -items * wheel.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 40 ms apart reach the end point. The finger then holds there until 900 ms and
        // lifts at 1000 ms, so the release carries little fling speed.
        for (int i = 1; i <= 10; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Gives the wheel one second of looper time to settle.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // Unwraps a header/footer adapter, so counts and positions cover only the data rows.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static TextView row(ListView list, String name) {
        for (int i = 0; i < rows(list).getCount(); i++) {
            // Each row is built fresh, with no convertView, and its name is read. The follow
            // TextView of the first row that matches is returned, so a repeated name resolves to
            // the earliest row.
            View row = rows(list).getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                return (TextView) row.findViewById(R.id.tv_follow);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static UserPageActivity userPage(long id) {
        // Only the id is set, and the page loads the rest itself.
        User user = new User();
        user.id = id;
        return Robolectric.buildActivity(UserPageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserPageActivity.class).putExtra("user", user)).setup().get();
    }

    private static <T extends Activity> T start(Activity from, Class<T> type) {
        return open(type, next(from, type));
    }

    private static View list(UserPageActivity page, int tab) {
        ViewPager pager = page.findViewById(R.id.pager);
        // Returns null while the pager has no adapter or the tab's fragment has no view yet.
        View tabView = pager.getAdapter() == null ? null
                : ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, tab)).getView();
        return tabView == null ? null : tabView.findViewById(R.id.list);
    }

    private static int count(UserPageActivity page, int tab) {
        View list = list(page, tab);
        // -1 means the list is not ready, which keeps it distinct from an empty list's 0.
        return list == null ? -1 : ((AdapterView<?>) list).getAdapter().getCount();
    }

    static JsonObject get(long userId) {
        // Sends the current token, so viewer-dependent fields such as is_follow refer to the
        // signed-in user.
        return api("user/" + userId + "?token=" + PreferenceUtils.instance().getToken()).getAsJsonObject("user");
    }
}
