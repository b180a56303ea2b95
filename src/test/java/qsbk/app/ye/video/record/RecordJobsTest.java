/*
 * Robolectric tests that drive the app's video flow the way a user would: recording from the main
 * screen, importing a clip from the phone, trimming it, publishing it and browsing thumbnails. Two
 * shadows replace Camera.open and MediaMetadataRetriever.getFrameAtTime, and MediaStoreProvider
 * answers media-store queries from an in-memory SQLite table. The helpers must run in order:
 * installCameras registers camera info before openRecorderFromMain launches the recorder, and film
 * then feeds preview frames to DeviceCamera.last, the camera the recorder opened. Server-side
 * results are read back through api calls keyed by the signed-in user me.
 */
package qsbk.app.ye.video.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.ye.AppTest;
import qsbk.app.ye.R;
import qsbk.app.ye.localization.LocalPath;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.ui.MainActivity;
import qsbk.app.ye.ui.user.UserPageActivity;
import qsbk.app.ye.ui.user.UserVideoFragment;
import qsbk.app.ye.ui.video.PublishActivity;
import qsbk.app.ye.ui.video.VideoEditActivity;
import qsbk.app.ye.ui.video.VideoPickerActivity;
import qsbk.app.ye.ui.video.VideoRecordActivity;
import qsbk.app.ye.ui.widget.VideoPlayView;
import qsbk.app.ye.videotools.camera.CameraRender;

/**
 * Registering both shadows at class level routes every Camera.open and every getFrameAtTime in
 * every test here through them.
 */
@Config(shadows = {RecordJobsTest.DeviceCamera.class, RecordJobsTest.DeviceDecoder.class})
public class RecordJobsTest extends AppTest {
    /** The phone's camera service: it refuses an id it has no camera for. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * The camera most recently returned by open. It is static, so it carries over between
         * tests, and a failed open leaves it pointing at the previous camera. After installCameras
         * it is the last camera installed, already released, until the recorder opens its own.
         */
        static Camera last;

        @Implementation
        protected static Camera open(int id) {
            // With installCameras(1), open(1) throws because 1 >= 1. With installCameras(0), every
            // open throws, which is how the no-camera tests reach the recorder's error dialog.
            if (id >= getNumberOfCameras()) throw new RuntimeException("Fail to connect to camera service");
            return last = ShadowCamera.open(id);
        }
    }

    /** The phone's video decoder: each frame it takes out is a new bitmap. */
    @Implements(MediaMetadataRetriever.class)
    public static class DeviceDecoder extends ShadowMediaMetadataRetriever {
        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
            // A time with no registered frame yields null, which passes through unchanged.
            Bitmap frame = super.getFrameAtTime(timeUs, option, params);
            // The copy is immutable and distinct on each call, so the app recycling a frame never
            // recycles the one bitmap registered for many times in importAVideoFromThePhone.
            return frame == null ? null : frame.copy(frame.getConfig(), false);
        }
    }

    /** The phone's media store of videos, kept in SQLite as the platform's provider keeps it. */
    public static class MediaStoreProvider extends ContentProvider {
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            // create(null) gives an in-memory database that lives only as long as this provider
            // instance.
            db = SQLiteDatabase.create(null);
            // Only _id has a type. As an integer primary key it is the rowid, so insert's return
            // value becomes the id in the returned URI.
            db.execSQL("create table v (_id integer primary key, _data, title, mime_type, _size, duration, height, width,"
                    + " _display_name, date_added)");
            return true;
        }

        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String sort) {
            // The collection URI has three path segments (external, video, media), and an item URI
            // adds its id as a fourth. A query on .../media/7 becomes sel "_id=?" with args {"7"},
            // replacing any selection the caller passed.
            if (uri.getPathSegments().size() > 3) {
                sel = "_id=?";
                args = new String[] {uri.getLastPathSegment()};
            }
            // The URI is otherwise ignored: every query reads table v with the caller's columns
            // and sort order.
            return db.query("v", cols, sel, args, null, null, sort);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns -1 on failure, and that value would then be appended as the id.
            return ContentUris.withAppendedId(uri, db.insert("v", null, values));
        }

        /**
         * Every URI reports the same type, and delete and update change nothing and report 0 rows.
         */
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // The account signed in before each test; its id keys newestVideoOf lookups.
    private User me;

    @Before
    public void device() throws Exception {
        // Mounted external storage lets the recorder, picker and publisher read and write files
        // under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        me = signIn(1001);
        // Every media source reports a 3000 ms duration, which is what recordAVideo waits to see
        // from the play view.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** A back camera (id 0) and a front one, with the parameters a phone reports. */
    static void installCameras(int count) {
        // Clearing first makes getNumberOfCameras equal count, the bound that DeviceCamera.open
        // checks.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < count; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // facing equals id: 0 is CAMERA_FACING_BACK and 1 is CAMERA_FACING_FRONT.
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            // Each camera is opened only to set its shadow parameters, then released before the
            // recorder runs.
            Camera camera = Camera.open(id);
            ShadowCamera.ShadowParameters p = Shadow.extract(camera.getParameters());
            p.setSupportedFocusModes("auto", "continuous-video");
            p.setMaxNumFocusAreas(1);
            // Only id 0 gets flash modes, so after switching to id 1 the recorder hides its flash
            // button.
            if (id == 0) p.setSupportedFlashModes("off", "torch");
            camera.release();
        }
    }

    static VideoRecordActivity openRecorderFromMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping iv_action starts the recorder. next and open turn that started intent into a
        // running VideoRecordActivity.
        main.findViewById(R.id.iv_action).performClick();
        VideoRecordActivity record = open(VideoRecordActivity.class, next(main, VideoRecordActivity.class));
        ShadowLooper.idleMainLooper();
        // The preview surface is reported ready only after the first idle. The second idle lets
        // the recorder open the camera and start its preview on that surface.
        surfaceReady(record.findViewById(R.id.textureview));
        ShadowLooper.idleMainLooper();
        return record;
    }

    /** 640x480 NV21 frames as the camera delivers them, one per 66 ms of main-looper time. */
    static void film(int ms) {
        // 640 * 480 * 3 / 2 = 460800 bytes, the size of one NV21 frame.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // t runs 0, 66, ..., so film(3000) delivers 46 frames (t = 0 to 2970) and advances the
        // looper by 3036 ms.
        for (int t = 0; t < ms; t += 66) {
            // One byte changes per frame so consecutive frames differ. Index t / 66 stays far
            // inside the array for any duration used here.
            frame[t / 66] = (byte) t;
            ((ShadowCamera) Shadow.extract(DeviceCamera.last)).invokePreviewCallback(frame);
            // Advancing the main looper clock by 66 ms per frame is what makes the recorder's
            // timers and progress move.
            ShadowLooper.idleMainLooper(66, TimeUnit.MILLISECONDS);
        }
    }

    static Intent recordAndFinish(VideoRecordActivity record, int ms) {
        // Start recording, film, then stop. The delete button becomes visible once the take is
        // done, and the third click moves on to publishing.
        record.findViewById(R.id.record_btn).performClick();
        film(ms);
        record.findViewById(R.id.record_btn).performClick();
        waitFor("the take", () -> record.findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        record.findViewById(R.id.record_btn).performClick();
        return shadowOf(record).getNextStartedActivity();
    }

    static JsonObject newestVideoOf(long userId) throws Exception {
        // feeds[0] is taken as the newest video. An empty feed array makes get(0) throw.
        return api("user/" + userId + "/pic").getAsJsonArray("feeds").get(0).getAsJsonObject();
    }

    @Test
    public void recordAVideo() throws Exception {
        // Two cameras are needed so the overturn button has a front camera to switch to.
        installCameras(2);
        VideoRecordActivity record = openRecorderFromMain();
        assertTrue(((ShadowCamera) Shadow.extract(DeviceCamera.last)).isPreviewing());
        // The preview's height is expected to equal the screen width, so the preview is square.
        assertEquals(record.getResources().getDisplayMetrics().widthPixels,
                record.findViewById(R.id.textureview).getLayoutParams().height);

        long now = SystemClock.uptimeMillis();
        // A finger-down on the preview is expected to request autofocus.
        record.findViewById(R.id.textureview).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertTrue(((ShadowCamera) Shadow.extract(DeviceCamera.last)).hasRequestedAutoFocus());
        record.findViewById(R.id.flash).performClick();
        assertEquals("torch", DeviceCamera.last.getParameters().getFlashMode());
        record.findViewById(R.id.overturn).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The front camera has no flash modes, so the flash button is hidden.
        assertEquals(View.INVISIBLE, record.findViewById(R.id.flash).getVisibility());
        record.findViewById(R.id.overturn).performClick();
        // Coming back to the back camera leaves flash off: torch is not carried across the switch.
        assertEquals("off", DeviceCamera.last.getParameters().getFlashMode());

        TextView maxTime = record.findViewById(R.id.max_time);
        maxTime.performClick();
        // Each tap toggles the cap between 60 s and 10 s, starting from 10 s.
        assertEquals("60s", maxTime.getText().toString());
        maxTime.performClick();
        assertEquals("10s", maxTime.getText().toString());

        record.findViewById(R.id.record_btn).performClick();
        assertEquals(View.VISIBLE, record.findViewById(R.id.mask).getVisibility());
        film(3000);
        ProgressBar progress = record.findViewById(R.id.progress);
        // 3000 ms of film against the 10000 ms cap gives 30 on the progress bar.
        assertEquals(30, progress.getProgress());
        record.findViewById(R.id.record_btn).performClick();
        waitFor("the take's preview", () -> record.findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        // Collections.max on File compares path names, so this picks the file in LocalPath.CAMERA
        // whose name sorts last.
        File take = Collections.max(Arrays.asList(new File(LocalPath.CAMERA).listFiles()));
        assertTrue(take.length() > 0);
        assertEquals(View.VISIBLE, record.findViewById(R.id.video_preview).getVisibility());
        VideoPlayView player = record.findViewById(R.id.video_play);
        // The play view's own texture surface must be reported ready before it can play the take.
        surfaceReady(player.findViewById(R.id.textureView));
        waitFor("the take playing", () -> player.getVideoDuration() == 3000);

        record.findViewById(R.id.delete).performClick();
        waitFor("the take deleted", () -> !take.exists());
        assertEquals(0, progress.getProgress());
        assertEquals(View.INVISIBLE, record.findViewById(R.id.video_preview).getVisibility());

        record.findViewById(R.id.record_btn).performClick();
        // 10500 ms passes the 10 s cap, so the recorder stops by itself without a second click.
        film(10500);
        waitFor("the 10 s cap", () -> record.findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        assertTrue(progress.getProgress() > 0);
        record.findViewById(R.id.record_btn).performClick();
        Intent publish = shadowOf(record).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
        assertEquals("camera", publish.getStringExtra("video_from"));
        assertTrue(new File(publish.getStringExtra("video_path")).length() > 0);
        assertTrue(record.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void importAVideoFromThePhone() throws Exception {
        installCameras(1);
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        File clip = new File(dir, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // Only clip.mp4 exists on disk, filled with 200000 zero bytes.
            out.write(new byte[200000]);
        }
        // Registering under MediaStore.AUTHORITY sends the app's media-store queries to the
        // in-memory table.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Each row is path, mime type, size in bytes and duration in ms. Only the first row has a
        // file behind it, and only that row is expected in the picker.
        Object[][] rows = {{clip.getPath(), "video/mp4", 200000, 15000}, {dir + "/short.mp4", "video/mp4", 90000, 2000},
                {dir + "/tiny.mp4", "video/mp4", 40000, 8000}, {dir + "/old.3gp", "video/3gpp", 300000, 9000}};
        for (Object[] row : rows) {
            ContentValues v = new ContentValues();
            v.put("_data", (String) row[0]);
            v.put("mime_type", (String) row[1]);
            v.put("_size", (Integer) row[2]);
            v.put("duration", (Integer) row[3]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        }

        VideoRecordActivity record = openRecorderFromMain();
        record.findViewById(R.id.local).performClick();
        Intent pick = shadowOf(record).getNextStartedActivity();
        // The picker receives the recorder's current cap in ms (10 s).
        assertEquals(10000, pick.getIntExtra("maxTime", 0));
        VideoPickerActivity picker = Robolectric.buildActivity(VideoPickerActivity.class, pick).setup().get();
        GridView grid = picker.findViewById(R.id.gridview);
        ShadowLooper.idleMainLooper();
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getChildAt(0);
        // The 15000 ms duration is shown with two decimals.
        assertEquals("时长：15.00s", ((TextView) cell.findViewById(R.id.video_duration)).getText().toString());
        grid.performItemClick(cell, 0, grid.getAdapter().getItemId(0));
        Intent edit = shadowOf(picker).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(clip.getPath(), edit.getStringExtra("video_path"));

        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "15000");
        Bitmap picture = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        // Registers the same bitmap at every millisecond from 0 to 15000 (15001 frames, keyed in
        // microseconds), so any time the editor asks for has a frame. DeviceDecoder hands out
        // copies of it.
        for (long ms = 0; ms <= 15000; ms++) {
            ShadowMediaMetadataRetriever.addFrame(clip.getPath(), ms * 1000, picture);
        }
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, edit).setup().get();
        ShadowLooper.idleMainLooper();
        TextView span = editor.findViewById(R.id.crop_time);
        // The crop span starts at the 10 s cap, not at the clip's 15 s length.
        assertEquals("10.0s", span.getText().toString());
        waitFor("the frame strip", () -> ((ViewGroup) editor.findViewById(R.id.frame_ll)).getChildCount() > 0);
        View right = editor.findViewById(R.id.right_drag_bar);
        int[] at = new int[2];
        editor.findViewById(R.id.frame_hs).getLocationOnScreen(at);
        // x is a fifth of the way across the frame strip from its left edge. With the 10 s span
        // laid across the strip's width, a fifth maps to the expected 2.0 s.
        int x = at[0] + editor.findViewById(R.id.frame_hs).getWidth() / 5;
        long now = SystemClock.uptimeMillis();
        // A single ACTION_MOVE is sent, with no ACTION_DOWN before it.
        MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 10, 0);
        right.dispatchTouchEvent(move);
        assertEquals("2.0s", span.getText().toString());

        editor.findViewById(R.id.nextstep).performClick();
        // The cut finishes asynchronously, so the test polls until the editor starts its next
        // activity.
        waitFor("the cut", () -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent publish = shadowOf(editor).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
        assertEquals("local", publish.getStringExtra("video_from"));
        assertTrue(new File(publish.getStringExtra("video_path")).length() > 0);
    }

    @Test
    public void publishATake() throws Exception {
        installCameras(1);
        Intent intent = recordAndFinish(openRecorderFromMain(), 1000);
        // A frame at time 1 lets the publish page take a cover image from the take.
        ShadowMediaMetadataRetriever.addFrame(intent.getStringExtra("video_path"), 1, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        ActivityController<PublishActivity> controller = Robolectric.buildActivity(PublishActivity.class, intent).setup();
        PublishActivity publish = controller.get();
        assertNotNull(((BitmapDrawable) ((ImageView) publish.findViewById(R.id.cover)).getDrawable()).getBitmap());

        EditText description = publish.findViewById(R.id.description);
        // Forty characters are typed. The field keeps 36 and shows the expected toast.
        description.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十");
        assertEquals(36, description.getText().length());
        assertEquals("标题太长了", ShadowToast.getTextOfLatestToast());
        // nanoTime makes the text unique, so the later feed lookup matches this run's post.
        String content = "第一条视频 " + System.nanoTime();
        description.setText(content);
        // A full background and foreground cycle before publishing must neither finish the page
        // nor lose the typed text.
        controller.pause().stop().restart().resume();
        assertFalse(publish.isFinishing());
        assertEquals(content, description.getText().toString());
        publish.findViewById(R.id.ll_weixin).performClick();
        // ll_weixin is tapped twice and so ends unchecked, while ll_weibo and ll_qq are tapped
        // once each.
        publish.findViewById(R.id.ll_weixin).performClick();
        publish.findViewById(R.id.ll_weibo).performClick();
        publish.findViewById(R.id.ll_qq).performClick();
        assertFalse(((CheckedTextView) publish.findViewById(R.id.weixin)).isChecked());
        assertTrue(((CheckedTextView) publish.findViewById(R.id.qq)).isChecked());

        publish.findViewById(R.id.publish).performClick();
        // The upload's ProgressDialog is the latest alert dialog shown.
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        waitFor("发布成功", () -> "发布成功...".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        // After success the dialog is closed, and its progress shows the upload moved.
        assertTrue(progress.getProgress() > 0);

        JsonObject video = newestVideoOf(me.id);
        assertEquals(content, video.get("content").getAsString());
        long id = video.get("id").getAsLong();
        // Five seconds of looper time pass before the forward counts are polled.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // forward_count rises by one per share report. Each return to the page through a lifecycle
        // cycle lets the next report go out, and after the last one the next resume finishes the
        // page.
        waitFor("the Weibo forward report", () -> forwards(id) == 1);
        controller.pause().stop().restart().resume();
        waitFor("the Qzone forward report", () -> forwards(id) == 2);
        controller.pause().stop().restart().resume();
        assertTrue(publish.isFinishing());

        UserPageActivity page = Robolectric.buildActivity(UserPageActivity.class,
                new Intent().putExtra("user", me)).setup().get();
        // Polls until the published id shows up as an Article in a UserVideoFragment list.
        waitFor("the video in my list", 100, () -> listed(page, id));
    }

    @Test
    public void loweringTheCapPastTheTakeEndsIt() {
        installCameras(1);
        VideoRecordActivity record = openRecorderFromMain();
        TextView maxTime = record.findViewById(R.id.max_time);
        // The first tap raises the cap to 60 s, so 10500 ms of film keeps the take running.
        maxTime.performClick();
        record.findViewById(R.id.record_btn).performClick();
        film(10500);
        // The cap drops back to 10 s while the take is already past it, and the next frames are
        // expected to end the take.
        maxTime.performClick();
        assertEquals("10s", maxTime.getText().toString());
        film(200);
        waitFor("the take", () -> record.findViewById(R.id.delete).getVisibility() == View.VISIBLE);
    }

    @Test
    public void comingBackToTheRecorderPreviewsAgain() {
        installCameras(1);
        VideoRecordActivity record = openRecorderFromMain();
        // After a pause and resume, the preview must run again for the tap to request focus.
        leaveAndComeBack(record);
        tapThePreview(record);
        assertTrue(((ShadowCamera) Shadow.extract(DeviceCamera.last)).hasRequestedAutoFocus());

        record.findViewById(R.id.record_btn).performClick();
        film(500);
        record.findViewById(R.id.record_btn).performClick();
        waitFor("the take", () -> record.findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        // Leaving and returning while the take's preview is shown, then deleting the take, must
        // leave the camera previewing and not released.
        leaveAndComeBack(record);
        record.findViewById(R.id.delete).performClick();
        ShadowCamera camera = Shadow.extract(DeviceCamera.last);
        assertTrue(camera.isPreviewing() && !camera.isReleased());
    }

    @Test
    public void tapToFocusWhenTheCameraIsTakenMeanwhile() {
        installCameras(1);
        VideoRecordActivity record = openRecorderFromMain();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(record);
        // With no camera info, getNumberOfCameras is 0, so the recorder's reopen on resume fails
        // in DeviceCamera.open. The tap that follows is then expected to show a dialog.
        ShadowCamera.clearCameraInfo();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(record);
        tapThePreview(record);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    static void leaveAndComeBack(Activity activity) {
        // Only pause and resume are called, with no stop in between.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    static void tapThePreview(VideoRecordActivity record) {
        long now = SystemClock.uptimeMillis();
        record.findViewById(R.id.textureview).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
    }

    @Test
    public void aCameraWithOnlyLargePreviewSizesPreviewsAtOneOfThem() {
        installCameras(1);
        Camera camera = Camera.open(0);
        ShadowCamera.ShadowParameters p = Shadow.extract(camera.getParameters());
        // initSupportedPreviewSizes empties the list, so only 1920x1080 and 1280x720 are offered.
        p.initSupportedPreviewSizes();
        p.addSupportedPreviewSize(1920, 1080);
        p.addSupportedPreviewSize(1280, 720);
        camera.release();
        openRecorderFromMain();
        Camera.Parameters used = DeviceCamera.last.getParameters();
        // Whatever size the recorder picks must be one of the supported sizes.
        assertTrue(used.getSupportedPreviewSizes().contains(used.getPreviewSize()));
    }

    @Test
    public void aWidePreviewOnALandscapeSurfaceKeepsItsShape() {
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        CameraRender render = new CameraRender(null);
        render.setTextureView(view);
        // The surface is 800x480, landscape.
        render.onSurfaceTextureAvailable(new SurfaceTexture(0), 800, 480);
        render.setRotation(0, false, false);
        render.setImageSize(1280, 720);
        float[] m = new float[9];
        view.getTransform(null).getValues(m);
        // At the view's 480 px height, a 1280x720 image is 480 * 1280 / 720 ≈ 853 px wide. Against
        // 800 px that gives an x scale of about 1.067, while y stays at 1, so the image keeps its
        // shape.
        assertEquals(1280f / 720 * 480 / 800, m[Matrix.MSCALE_X], 0.01f);
        assertEquals(1f, m[Matrix.MSCALE_Y], 0.01f);
    }

    @Test
    public void thumbnailsShownAgainStayDrawableAsMoreLoad() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        int count = 60;
        for (int i = 0; i < count; i++) {
            String path = dir + "/v" + i + ".mp4";
            ContentValues v = new ContentValues();
            v.put("_data", path);
            v.put("mime_type", "video/mp4");
            v.put("_size", 60000);
            v.put("duration", 4000);
            // date_added falls as i rises, from 60 for v0 to 1 for v59.
            v.put("date_added", count - i);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "32");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
            // The frame is registered at 2000000 µs (2 s), halfway through each 4000 ms clip.
            ShadowMediaMetadataRetriever.addFrame(path, 2000000, Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        }
        VideoPickerActivity picker = Robolectric.buildActivity(VideoPickerActivity.class, new Intent()).setup().get();
        GridView grid = picker.findViewById(R.id.gridview);
        ShadowLooper.idleMainLooper();
        // Down the grid a screen at a time, then back up a row at a time past the first thumbnails the cache let go.
        for (int first = 0; first < count; first += grid.getChildCount()) {
            showThumbnailsFrom(grid, first);
        }
        // Starts at the last position, 59, and steps back one row (getNumColumns cells) at a time.
        for (int first = count - 1; first >= 0; first -= grid.getNumColumns()) {
            showThumbnailsFrom(grid, first);
        }
    }

    static void showThumbnailsFrom(GridView grid, int first) {
        grid.setSelection(first);
        // Done once every visible cell has a bitmap and the grid has scrolled so position first is
        // visible.
        waitFor("the thumbnails from " + first, 20, () -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (thumbnail(grid, i) == null) return false;
            }
            return grid.getFirstVisiblePosition() <= first;
        });
        for (int i = 0; i < grid.getChildCount(); i++) {
            // A recycled bitmap in a visible cell fails the test, and the message names the cell's
            // adapter position.
            assertFalse("cell " + (grid.getFirstVisiblePosition() + i), thumbnail(grid, i).isRecycled());
        }
    }

    static Bitmap thumbnail(GridView grid, int child) {
        return ((BitmapDrawable) ((ImageView) grid.getChildAt(child).findViewById(R.id.video_thumb)).getDrawable()).getBitmap();
    }

    static int forwards(long id) {
        // Reads forward_count from the feed object of pic/<id>.
        return api("pic/" + id).getAsJsonObject("feed").get("forward_count").getAsInt();
    }

    static boolean listed(UserPageActivity page, long id) {
        // getFragments can return null, and that counts as not listed yet.
        if (page.getSupportFragmentManager().getFragments() == null) return false;
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserVideoFragment && f.getView() != null) {
                AdapterView<?> list = f.getView().findViewById(R.id.list);
                // The adapter is checked on each pass because the list may not have one yet.
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    Object item = list.getAdapter().getItem(i);
                    if (item instanceof Article && ((Article) item).id == id) return true;
                }
            }
        }
        return false;
    }

    @Test
    public void noCameraAsksToOpenThePermission() {
        // With zero cameras, every open fails, and a dialog is expected as soon as the recorder
        // opens.
        installCameras(0);
        VideoRecordActivity record = openRecorderFromMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // Pressing record again shows the dialog again, and the recording mask stays GONE.
        record.findViewById(R.id.record_btn).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, record.findViewById(R.id.mask).getVisibility());
        // The dialog's positive button opens the system settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(record).getNextStartedActivity().getAction());
    }

    @Test
    public void chooserRefusesShortClipsAndNonVideos() throws Exception {
        VideoPickerActivity picker = Robolectric.buildActivity(VideoPickerActivity.class,
                new Intent().putExtra("maxTime", 60000)).setup().get();
        // iv_action starts a system chooser rather than a picker activity of the app.
        picker.findViewById(R.id.iv_action).performClick();
        Intent chooser = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File dir = Environment.getExternalStorageDirectory();
        // Each pick is a file name, a duration in ms or null for no metadata, and the toast
        // expected for it. The 2000 ms clip has video, while song.mp3 has no metadata at all.
        String[][] picks = {{"short.mp4", "2000", "请选择长度大于3秒的视频文件"}, {"song.mp3", null, "您选择的不是合法的视频文件"}};
        for (String[] p : picks) {
            String path = new File(dir, p[0]).getPath();
            if (p[1] != null) {
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, p[1]);
            }
            // The chosen file comes back as a file URI in the chooser's result.
            shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
            assertEquals(p[2], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(picker.isFinishing());
    }

    @Test
    public void failedUploadKeepsThePageAndCreatesNothing() throws Exception {
        installCameras(1);
        Intent intent = recordAndFinish(openRecorderFromMain(), 500);
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, intent).setup().get();
        // The newest id is recorded before publishing, so the end check can show that no video was
        // created.
        long newest = newestVideoOf(me.id).get("id").getAsLong();
        // Deleting the take's file before publishing is what makes the upload fail.
        new File(intent.getStringExtra("video_path")).delete();
        publish.findViewById(R.id.publish).performClick();
        waitFor("上传失败", () -> "上传失败...".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(publish.isFinishing());
        assertEquals(newest, newestVideoOf(me.id).get("id").getAsLong());
    }
}
