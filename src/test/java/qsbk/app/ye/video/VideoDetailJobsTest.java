/*
 * Robolectric tests that drive the video detail page against the server API. Each test creates
 * users, videos and comments with `signUp`, `newVideo` and `call`, opens the detail page by
 * tapping the video's tile in a host screen's grid, then works the page's views and checks both
 * the screen and the server's data. The `main` field holds the hot-feed `MainActivity` between
 * `openFromHotFeed` and the later delivery of a result to it. Waits go through `waitFor`, and the
 * main looper is advanced explicitly wherever the page posts delayed work.
 */
package qsbk.app.ye.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytatro.statsdk.StatSDK;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.ye.AppTest;
import qsbk.app.ye.R;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.Channel;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.network.localproxy.Cache;
import qsbk.app.ye.ui.MainActivity;
import qsbk.app.ye.ui.channel.ChannelDetailActivity;
import qsbk.app.ye.ui.login.LoginActivity;
import qsbk.app.ye.ui.share.ShareVideoActivity;
import qsbk.app.ye.ui.user.UserPageActivity;
import qsbk.app.ye.ui.video.VideoDetailActivity;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.SpPlayCountUtil;

public class VideoDetailJobsTest extends AppTest {
    /**
     * The feed host built lazily by `main()`; `openFromHotFeed` clears it so each opening starts
     * from a fresh feed, and the delete test later hands it the detail page's result.
     */
    private MainActivity main;

    @Before
    public void device() {
        // Reports external storage as mounted, so any storage check made by the pages under test
        // passes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source gets a 3000 ms duration and no preparation delay, so each play
        // finishes after three seconds of looper time and the play-count tests can wait for
        // repeated plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void watchTheVideoAndItsDetails() throws Exception {
        JsonObject author = signUp("wx");
        long id = newVideo(author, 0);
        // A second user comments before the page opens, so the page's first load includes the
        // comment.
        call("pic/" + id + "/comment/add", token(signUp("wx")), "content=nice");
        VideoDetailActivity detail = openFromHotFeed(id);
        assertEquals(author.getAsJsonObject("user").get("name").getAsString(), text(detail, R.id.name));
        assertEquals("v", text(detail, R.id.description));
        // The info line reads likes · comments · shares; the one comment added above shows here.
        assertEquals("0 赞 · 1 评论 · 0 分享", text(detail, R.id.info));
        assertEquals("0", text(detail, R.id.play_times));
        assertEquals("nice", ((TextView) row(detail, 0).findViewById(R.id.comment)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.tips).getVisibility());
        View bar = detail.findViewById(R.id.progress);
        // The progress bar shows before playback starts and hides once the video is cached, with
        // progress at 100.
        assertEquals(View.VISIBLE, bar.getVisibility());
        play(detail);
        waitFor("the video cached", 20, () -> bar.getVisibility() != View.VISIBLE);
        assertEquals(100, ((android.widget.ProgressBar) bar).getProgress());
        // Going back hands the article to the caller in the result, carrying the loaded comment
        // list.
        detail.findViewById(R.id.iv_up).performClick();
        Article back = (Article) shadowOf(detail).getResultIntent().getSerializableExtra("article");
        assertEquals(id, back.id);
        assertEquals(1, back.comments.size());
    }

    @Test
    public void aVideoWithoutCommentsShowsTheTipAndNoMore() throws Exception {
        VideoDetailActivity detail = openFromHotFeed(newVideo(signUp("wx"), 0));
        // With no comments, the tip shows and the list footer reports that there is nothing more
        // to load.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tips).getVisibility());
        assertEquals("没有更多了", text(detail, R.id.footer_hint_text));
    }

    @Test
    public void likeAndUnlike() throws Exception {
        long id = newVideo(signUp("wx"), 0);
        signIn(signUp("wx"));
        VideoDetailActivity detail = openFromHotFeed(id);
        CheckedTextView like = detail.findViewById(R.id.iv_vote);
        // Two taps on the video, 100 ms apart, act as a double tap that likes. The 400 ms idle
        // after the second tap lets any pending single-tap handling settle.
        tap(detail.findViewById(R.id.touch_view), 100);
        tap(detail.findViewById(R.id.touch_view), 400);
        waitFor("liked", 20, () -> like.isChecked());
        assertEquals(1, feed(id).get("vote_count").getAsInt());
        assertEquals("1 赞 · 0 评论 · 0 分享", text(detail, R.id.info));
        // The heart button undoes the like, and the server's count returns to 0.
        like.performClick();
        waitFor("unliked", 20, () -> !like.isChecked());
        assertEquals(0, feed(id).get("vote_count").getAsInt());
    }

    @Test
    public void aLikeThatFailsLeavesTheVoteAsItWas() throws Exception {
        long id = newVideo(signUp("wx"), 0);
        signIn(signUp("wx"));
        VideoDetailActivity detail = openFromHotFeed(id);
        CheckedTextView like = detail.findViewById(R.id.iv_vote);
        // With no active network the like request fails; neither the checked state nor the info
        // line may change.
        shadowOf((ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        like.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(like.isChecked());
        assertEquals("0 赞 · 0 评论 · 0 分享", text(detail, R.id.info));
    }

    @Test
    public void aLikeRefusedForAnEndedSessionSignsOut() throws Exception {
        long id = newVideo(signUp("wx"), 0);
        JsonObject me = signUp("wx");
        signIn(me);
        VideoDetailActivity detail = openFromHotFeed(id);
        // The token is ended on the server while the app still counts as signed in. The next like
        // is refused, and the app signs out without a toast and leaves the count at 0; after that
        // the heart leads to login.
        call("user/logout", token(me), "a=b");
        detail.findViewById(R.id.iv_vote).performClick();
        waitFor("signed out", 20, () -> !PreferenceUtils.instance().isLogin());
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, feed(id).get("vote_count").getAsInt());
        detail.findViewById(R.id.iv_vote).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void commentAndReply() throws Exception {
        JsonObject other = signUp("wx");
        long id = newVideo(signUp("wx"), 0);
        call("pic/" + id + "/comment/add", token(other), "content=first");
        signIn(signUp("wx"));
        VideoDetailActivity detail = openFromHotFeed(id);
        // The comment button shows the input bar.
        detail.findViewById(R.id.iv_comment).performClick();
        TextView box = detail.findViewById(R.id.comment);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_comment).getVisibility());
        box.setText("my comment");
        detail.findViewById(R.id.send).performClick();
        // Two comments are expected: the one added beforehand plus this one.
        waitFor("comment shown", 20, () -> "0 赞 · 2 评论 · 0 分享".equals(text(detail, R.id.info)));
        // The new comment appears first both on the page and in the server's list.
        assertEquals("my comment", ((TextView) row(detail, 0).findViewById(R.id.comment)).getText().toString());
        JsonArray comments = call("pic/" + id + "/comment/list", null).getAsJsonArray("comments");
        assertEquals("my comment", comments.get(0).getAsJsonObject().get("content").getAsString());

        ListView list = detail.findViewById(R.id.list);
        // Row 1 is the earlier "first" comment. The list position is offset by the header count,
        // and tapping the row turns the input into a reply to its author, shown in the hint.
        list.performItemClick(row(detail, 1), list.getHeaderViewsCount() + 1, 0);
        String otherName = other.getAsJsonObject("user").get("name").getAsString();
        assertEquals("回复 " + otherName + ": ", box.getHint().toString());
        box.setText("a reply");
        detail.findViewById(R.id.send).performClick();
        waitFor("reply shown", 20, () -> text(detail, R.id.info).contains("3 评论"));
        JsonObject reply = call("pic/" + id + "/comment/list", null).getAsJsonArray("comments").get(0).getAsJsonObject();
        assertEquals("a reply", reply.get("content").getAsString());
        // The server records whom the reply answers.
        assertEquals(otherName, reply.getAsJsonObject("reply_to").get("name").getAsString());
    }

    @Test
    public void removeOrReportAComment() throws Exception {
        JsonObject author = signUp("wx");
        long id = newVideo(author, 0);
        call("pic/" + id + "/comment/add", token(signUp("wx")), "content=spam");
        call("pic/" + id + "/comment/add", token(signUp("wx")), "content=rude");
        signIn(signUp("wx"));
        VideoDetailActivity detail = openFromHotFeed(id);
        // Row 0 is "rude", the newest comment. For a reader who did not post the video, item 0 of
        // the dialog reports it, and the comment bar stays hidden.
        longPress(detail, 0);
        assertEquals(View.GONE, detail.findViewById(R.id.ll_comment).getVisibility());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("举报成功...", ShadowToast.getTextOfLatestToast());
        // After the report only "spam" is left on this page, and the count drops to one.
        assertEquals("spam", ((TextView) row(detail, 0).findViewById(R.id.comment)).getText().toString());
        assertTrue(text(detail, R.id.info).contains("1 评论"));

        // A fresh page opened by the video's author shows both comments again, so the report
        // removed "rude" only from the reporter's page. Row 1 is "spam"; item 0 deletes it after
        // confirmation.
        signIn(author);
        detail = openFromHotFeed(id);
        longPress(detail, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("rude", ((TextView) row(detail, 0).findViewById(R.id.comment)).getText().toString());
        assertTrue(text(detail, R.id.info).contains("1 评论"));
    }

    @Test
    public void followTheAuthor() throws Exception {
        JsonObject author = signUp("wx");
        long id = newVideo(author, 0);
        JsonObject me = signUp("wx");
        signIn(me);
        VideoDetailActivity detail = openFromHotFeed(id);
        TextView attention = detail.findViewById(R.id.attention);
        // A reader who does not follow the author sees the follow prompt.
        assertEquals("关注他", attention.getText().toString());
        attention.performClick();
        waitFor("followed", 20, () -> "已关注".equals(attention.getText().toString()));
        assertTrue(call("user/" + author.getAsJsonObject("user").get("id").getAsLong(), token(me))
                .getAsJsonObject("user").get("is_follow").getAsBoolean());
        // The follow is undone directly on the server while the page still shows it as followed.
        // The next tap must end with the button matching the server's state.
        call("user/" + author.getAsJsonObject("user").get("id").getAsLong() + "/unfollow", token(me), "a=b");
        attention.performClick();
        waitFor("unfollowed elsewhere: the conflict shows the server's state", 20, () -> "关注他".equals(attention.getText().toString()));
    }

    @Test
    public void openedWithTheIdOnlyTheVideoIsFetchedAndAGoneOneCloses() throws Exception {
        JsonObject author = signUp("wx");
        long id = newVideo(author, 0);
        // An article holding only an id makes the page fetch the rest itself; the name filling in
        // marks the fetch as done.
        Article article = new Article();
        article.id = id;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class).putExtra("article", article);
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        waitFor("fetched", 20, () -> text(detail, R.id.name).length() > 0);
        assertEquals(author.getAsJsonObject("user").get("name").getAsString(), text(detail, R.id.name));
        call("pic/" + id + "/delete", token(author), "delete_type=set_tag");
        // The same intent, opened after the author deleted the video, must close the page by
        // itself.
        VideoDetailActivity gone = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        waitFor("closed", 20, gone::isFinishing);
    }

    @Test
    public void deleteMyVideoAndTheFeedDropsIt() throws Exception {
        JsonObject me = signUp("wx");
        long id = newVideo(me, 0);
        signIn(me);
        VideoDetailActivity detail = openFromHotFeed(id);
        // For the video's own author, the report button offers deletion; confirming it removes the
        // video, and the server then answers -303 for the id.
        detail.findViewById(R.id.report).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", 20, detail::isFinishing);
        assertEquals(detail.getString(R.string.video_detail_delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(-303, call("pic/" + id, null).get("err").getAsInt());
        Intent result = shadowOf(detail).getResultIntent();
        assertEquals(id, result.getLongExtra("deleteArticleId", 0));
        // Passing the detail page's own starting intent lets `main` match the result to the
        // request it made, and its grid then drops the tile.
        shadowOf(main).receiveResult(detail.getIntent(), Activity.RESULT_OK, result);
        assertEquals(-1, position(main.findViewById(R.id.list), id));
    }

    @Test
    public void reportAVideo() throws Exception {
        long id = newVideo(signUp("wx"), 0);
        JsonObject me = signUp("wx");
        signIn(me);
        VideoDetailActivity detail = openFromHotFeed(id);
        detail.findViewById(R.id.report).performClick();
        // For another user's video in the hot feed, item 1 reports it, and the reporter's hot feed
        // stops listing it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("reported", 20, () -> detail.getString(R.string.video_detail_report_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(call("feed/hot", token(me)).toString().contains("\"id\":" + id + ","));
    }

    @Test
    public void hideAVideoFromMyChannel() throws Exception {
        JsonObject me = signUp("wx");
        // `System.nanoTime()` keeps the channel name unique across runs; the new channel belongs
        // to `me`.
        long tag = call("tag/add", token(me), "name=c" + System.nanoTime(), "description=d").get("id").getAsLong();
        long id = newVideo(signUp("wx"), tag);
        signIn(me);
        Channel channel = new Channel();
        channel.id = tag;
        ChannelDetailActivity page = Robolectric.buildActivity(ChannelDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChannelDetailActivity.class).putExtra("channel", channel)).setup().get();
        // Opened from the channel page, item 0 is the owner's option to hide the video from the
        // channel; hiding leaves its `tag_id` at 0.
        VideoDetailActivity detail = open(page, id);
        detail.findViewById(R.id.report).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor("hidden", 20, () -> detail.getString(R.string.video_detail_hide_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, feed(id).get("tag_id").getAsLong());
    }

    @Test
    public void shareCountsAForward() throws Exception {
        long id = newVideo(signUp("wx"), 0);
        VideoDetailActivity detail = openFromHotFeed(id);
        detail.findViewById(R.id.iv_share).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        ShareVideoActivity share = Robolectric.buildActivity(ShareVideoActivity.class, intent).setup().get();
        clickShareTarget(share, R.drawable.share_item_qq);
        // Simulates the QQ SDK returning a successful share (`ret` 0). The share sheet finishes
        // and the server's forward count rises to 1.
        shadowOf(share).callOnActivityResult(Tencent.REQUEST_QQ_SHARE, Activity.RESULT_OK,
                new Intent().putExtra("key_response", "{\"ret\":0}"));
        assertTrue(share.isFinishing());
        waitFor("forward counted", 20, () -> feed(id).get("forward_count").getAsInt() == 1);
        // Handing the share sheet's result back to the detail page updates its share count.
        shadowOf(detail).receiveResult(intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        assertEquals("0 赞 · 0 评论 · 1 分享", text(detail, R.id.info));
    }

    @Test
    public void saveToLocalFavourites() throws Exception {
        long id = newVideo(signUp("wx"), 0);
        signIn(signUp("wx"));
        VideoDetailActivity detail = openFromHotFeed(id);
        ShareVideoActivity share = shareSheet(detail);
        clickShareTarget(share, R.drawable.share_item_save);
        // Saving before the video has been cached fails with the still-loading message.
        assertEquals(share.getString(R.string.share_save_failed_video_loading), ShadowToast.getTextOfLatestToast());
        play(detail);
        waitFor("the video cached", 20, () -> detail.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        ShareVideoActivity again = shareSheet(detail);
        clickShareTarget(again, R.drawable.share_item_save);
        waitFor("saved", 20, again::isFinishing);
        assertEquals(again.getString(R.string.share_save_success), ShadowToast.getTextOfLatestToast());
        // After caching, saving finishes the sheet and writes a non-empty file at the favourite
        // path derived from the video's URL.
        assertTrue(new File(Cache.getLocalFavoriteFilePath(feed(id).get("video_url").getAsString())).length() > 0);
    }

    @Test
    public void openTheAuthorsPage() throws Exception {
        JsonObject author = signUp("wx");
        long id = newVideo(author, 0);
        signIn(signUp("wx"));
        VideoDetailActivity detail = openFromHotFeed(id);
        // The avatar opens the author's page, passing the author and the video's id.
        detail.findViewById(R.id.avatar).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(UserPageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(author.getAsJsonObject("user").get("id").getAsLong(), ((User) intent.getSerializableExtra("user")).id);
        assertEquals(id, intent.getLongExtra("articleId", 0));
        // A result of `isFollow` true from the user page flips the follow button without a server
        // call.
        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("isFollow", true));
        assertEquals("已关注", text(detail, R.id.attention));
    }

    @Test
    public void loggedOutActionsGoToLogin() throws Exception {
        long id = newVideo(signUp("wx"), 0);
        call("pic/" + id + "/comment/add", token(signUp("wx")), "content=hi");
        VideoDetailActivity detail = openFromHotFeed(id);
        // Each action must lead to login when signed out. The value 0 marks the case of tapping
        // the first comment row, which is done through the list instead. `getNextStartedActivity`
        // consumes each intent, so each pass sees only the intent its own action started.
        for (int view : new int[] {R.id.iv_vote, R.id.iv_comment, R.id.attention, R.id.report, 0}) {
            if (view == 0) {
                ListView list = detail.findViewById(R.id.list);
                list.performItemClick(row(detail, 0), list.getHeaderViewsCount(), 0);
            } else {
                detail.findViewById(view).performClick();
            }
            assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        }
        ShareVideoActivity share = shareSheet(detail);
        clickShareTarget(share, R.drawable.share_item_save);
        // Saving from the share sheet while signed out closes the sheet and opens login from
        // there.
        assertTrue(share.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playCountsReachTheServerAndTheCounter() throws Exception {
        long id = newVideo(signUp("wx"), 0);
        VideoDetailActivity detail = openFromHotFeed(id);
        play(detail);
        // `plays` reads the local per-video count, which grows with each finished three-second
        // play.
        waitFor("two plays", 200, () -> plays(id) >= 2);
        // One tap pauses playback and brings up the play button.
        tap(detail.findViewById(R.id.touch_view), 400);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.play_btn).getVisibility());
        int played = plays(id);
        // Advances the clock a minute so the page's scheduled upload of play counts runs. The
        // local count then resets to 0, and the server's `view_count` equals what had built up.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        waitFor("counts sent", 20, () -> plays(id) == 0);
        assertEquals(played, feed(id).get("view_count").getAsInt());
        // The on-screen counter may carry thousands separators, so they are stripped before
        // comparing.
        waitFor("counter synced", 1000, () -> Integer.parseInt(text(detail, R.id.play_times).replace(",", "")) >= played);
    }

    @Test
    public void firstPlayAndCompletionAreReportedOnce() throws Exception {
        // Debug mode is switched on before anything plays; `events` counts the SDK's entries under
        // the "StatSDK" log tag.
        StatSDK.setDebug(true);
        long id = newVideo(signUp("wx"), 0);
        VideoDetailActivity detail = openFromHotFeed(id);
        play(detail);
        // After three plays, the first-play and completion events must each appear exactly once.
        waitFor("three plays", 200, () -> plays(id) >= 3);
        assertEquals(1, events("video_play_first", id));
        assertEquals(1, events("video_play_completion", id));
    }

    @Test
    public void aVideoSurfaceThatGoesAwayIsLeftToTheViewToRelease() throws Exception {
        VideoDetailActivity detail = openFromHotFeed(newVideo(signUp("wx"), 0));
        play(detail);
        TextureView view = detail.findViewById(R.id.textureView);
        // Returning true tells the `TextureView` to release the surface texture itself.
        assertTrue(view.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0)));
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity main() {
        // The first call builds and sets up the feed host; later calls reuse it until
        // `openFromHotFeed` clears the field.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        return main;
    }

    private VideoDetailActivity openFromHotFeed(long id) {
        // Clearing the field forces a new `MainActivity`, which the field then keeps for later
        // result delivery.
        main = null;
        return open(main(), id);
    }

    /** Taps the video's tile in the host's grid and starts the detail page with the intent the tile sends. */
    private static VideoDetailActivity open(Activity host, long id) {
        AdapterView<?> grid = host.findViewById(R.id.list);
        // The host's grid loads asynchronously, so this waits until an `Article` with the id sits
        // in its adapter.
        waitFor("tile " + id, 20, () -> position(grid, id) >= 0);
        Intent[] started = new Intent[1];
        // Retries the click until the host records a started activity. The one-slot array carries
        // the intent out of the lambda.
        waitFor("tile opens", 1, () -> {
            // A fresh row view is built from the adapter (no recycled view) and clicked, so the
            // tile's own click handler sends the intent.
            grid.getAdapter().getView(position(grid, id), null, grid).performClick();
            return (started[0] = shadowOf(host).getNextStartedActivity()) != null;
        });
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, started[0]).setup().get();
        // Runs the work that setting up the page posted within its first 100 ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return detail;
    }

    /**
     * Linear scan of the adapter that skips items that are not `Article`s. For example, with a
     * banner at 0 and article 7 at 1, looking up id 7 gives 1; a missing id or a null adapter
     * gives -1.
     */
    private static int position(AdapterView<?> grid, long id) {
        Adapter adapter = grid.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Article && ((Article) adapter.getItem(i)).id == id) {
                return i;
            }
        }
        return -1;
    }

    /** The host's part: the video surface becomes available, and the player starts. */
    private static void play(VideoDetailActivity detail) {
        // Making the texture view's surface available is what starts the player.
        surfaceReady(detail.findViewById(R.id.textureView));
    }

    private static ShareVideoActivity shareSheet(VideoDetailActivity detail) {
        detail.findViewById(R.id.iv_share).performClick();
        // Builds the share sheet from the intent that the share button started.
        return Robolectric.buildActivity(ShareVideoActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
    }

    private static void clickShareTarget(ShareVideoActivity share, int icon) {
        AdapterView<?> grid = share.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            ImageView image = cell.findViewById(R.id.icon);
            // Matches a cell by the resource id its icon drawable was created from. The cell's
            // position is passed as both position and row id; a missing target fails the test.
            if (shadowOf(image.getDrawable()).getCreatedFromResId() == icon) {
                grid.performItemClick(cell, i, i);
                return;
            }
        }
        throw new AssertionError("no share target " + icon);
    }

    private static View row(VideoDetailActivity detail, int index) {
        ListView list = detail.findViewById(R.id.list);
        // Adds the header count, so index 0 is the first comment. The row is a detached view built
        // by the adapter, good for reading text or for passing to `performItemClick`.
        return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
    }

    /** Holds a finger on the comment row past the long-press time, then lifts it. */
    private static void longPress(VideoDetailActivity detail, int index) {
        View root = detail.getWindow().getDecorView();
        // Lays the window out at 480×800 so the list creates real child rows with positions that
        // can be touched.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        ListView list = detail.findViewById(R.id.list);
        // Child views are counted from the first visible position: with one header, index 1 and
        // nothing scrolled, this is child 2.
        View row = list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition());
        long t = SystemClock.uptimeMillis();
        // Touches 10 px below the row's top so the point lands inside the row.
        float y = row.getTop() + 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        // Holds the press 300 ms past the system long-press timeout so the long-press fires before
        // the finger lifts.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 300, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, y, 0));
        // Lets the dialog or other work posted by the long press run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static void tap(View view, long after) {
        long t = SystemClock.uptimeMillis();
        // A 20 ms down-and-up at (10, 10) forms a single tap; `after` then advances the looper so
        // gesture timeouts and delayed actions resolve.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(after, TimeUnit.MILLISECONDS);
    }

    private static int plays(long id) {
        // Play counts are stored under the video's id as a string, defaulting to 0 when none are
        // stored.
        return SpPlayCountUtil.getInstance().getSp().getInt(Long.toString(id), 0);
    }

    private static long events(String event, long id) {
        // Counts log entries that carry both the event id and the video id as label, each matched
        // as a JSON fragment.
        return ShadowLog.getLogsForTag("StatSDK").stream()
                .filter(l -> l.msg.contains("\"id\":\"" + event + "\"") && l.msg.contains("\"label\":\"" + id + "\"")).count();
    }

    // ------------------------------------------------------------------ data on the server

    private static String token(JsonObject session) {
        return session.get("token").getAsString();
    }

    private static JsonObject feed(long id) {
        // Reads the video's `feed` object; no token is sent.
        return call("pic/" + id, null).getAsJsonObject("feed");
    }

    /** A GET, or a form POST when form fields are given. */
    private static JsonObject call(String path, String token, String... form) {
        // The token travels as a query parameter; a null token adds none.
        String url = path + (token == null ? "" : "?token=" + token);
        if (form.length == 0) {
            return api(url);
        }
        StringBuilder b = new StringBuilder();
        for (String f : form) {
            // Each field splits at its first '='. The key and '=' stay as written, and the value
            // is URL-encoded as UTF-8, so "content=my comment" becomes "content=my+comment";
            // fields after the first are joined with '&'.
            int i = f.indexOf('=');
            b.append(b.length() == 0 ? "" : "&").append(f, 0, i + 1).append(URLEncoder.encode(f.substring(i + 1), StandardCharsets.UTF_8));
        }
        // Any form field turns the call into a POST carrying the encoded body.
        return post(url, b.toString());
    }
}
