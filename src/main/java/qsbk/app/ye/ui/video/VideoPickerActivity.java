/*
 * Lets the user pick a local video, either from a grid of MediaStore videos or through a system
 * file chooser, and hands its path to VideoEditActivity along with the maximum time read from the
 * launching intent. Grid cells show each video's duration and a thumbnail. Thumbnails are made in
 * the background by ThumbTask and cached in mCaches, with mKeys keeping their order of use. Both
 * collections are changed only while holding the lock on mKeys, and the cache is capped near 50
 * bitmaps, recycling the oldest. A chosen file is checked for a video track and a length of at
 * least 3 seconds before the editor opens and this screen finishes.
 */
package qsbk.app.ye.ui.video;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import qsbk.app.ye.R;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.util.FileUtils;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.ToastUtil;

/***
 * 本地视频选择
 */
@TargetApi(16)
public class VideoPickerActivity extends BaseActivity {

	private static final String TAG = VideoPickerActivity.class.getSimpleName();
	/**
	 * Request code that onActivityResult matches to recognise the chooser's result.
	 */
	private static final int FILE_SELECT_CODE = 0;
	private ProgressDialog mProgressDialog;

	/**
	 * Forwarded unchanged to the editor; set in initData from the "maxTime" extra.
	 */
	private int mMaxTime;
	/**
	 * Maps a video path to its thumbnail; written by ThumbTask on worker threads and read on the
	 * UI thread.
	 */
	private ConcurrentHashMap<String, Bitmap> mCaches = new ConcurrentHashMap<String, Bitmap>();
	/**
	 * Also serves as the lock object for every compound update of mKeys together with mCaches.
	 */
	private LinkedList<String> mKeys = new LinkedList<String>();

	/**
	 * Accepts any video MIME type; if no app can handle the request, a toast is shown instead.
	 */
	private void openFileChooser() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try {
			startActivityForResult(Intent.createChooser(intent, "选择视频"),
					FILE_SELECT_CODE);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "Please install a File Manager.",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a FILE_SELECT_CODE result with RESULT_OK is handled, and super is called in every
		// case.
		switch (requestCode) {
		case FILE_SELECT_CODE:
			if (resultCode == RESULT_OK) {

				// Get the Uri of the selected file
				try {
					// An exception here, such as from a null data intent, reaches the outer catch
					// and is only logged, so no toast appears.
					Uri uri = data.getData();
					LogUtils.d("File Uri: " + uri.toString());
					// Get the path
					String path = null;

					path = FileUtils.getPath(this, uri);

					LogUtils.d("File Path: " + path);
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					boolean hasVideo = false;
					try {
						// A null or unreadable path throws here; the inner catch then clears
						// hasVideo, so the invalid-file toast is shown.
						retriever.setDataSource(path);
						String hasVideoStr = retriever
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
						// Any non-empty has-video value counts as a video; once true, a too-short
						// video gets only the length toast and not the invalid-file toast.
						hasVideo = !TextUtils.isEmpty(hasVideoStr);
						if (hasVideo) {
							String strDuration = retriever
									.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
							// A missing duration makes parseInt throw, which the catch below turns
							// into the invalid-file toast. Example: 2500 ms is under 3000, so the
							// editor does not open.
							int videoDuration = Integer.parseInt(strDuration);
							if (videoDuration < 3000) {
								ToastUtil.Short("请选择长度大于3秒的视频文件");
							} else {
								LogUtils.d("time:" + videoDuration);
								toEditVideo(path);
							}
						}

					} catch (Exception ex) {
						hasVideo = false;
						ex.printStackTrace();
					} finally {
						// Releases the retriever whether or not reading the metadata succeeded.
						retriever.release();
					}
					if (!hasVideo) {
						ToastUtil.Short("您选择的不是合法的视频文件");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initWidget() {
		this.findViewById(R.id.iv_up).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						VideoPickerActivity.this.finish();

					}
				});
		this.findViewById(R.id.iv_action).setVisibility(View.VISIBLE);
		((ImageView) this.findViewById(R.id.iv_action))
				.setImageResource(R.drawable.video_import_normal);
		this.findViewById(R.id.iv_action).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openFileChooser();
					}
				});
		((TextView) this.findViewById(R.id.tv_title)).setText("本地视频选取");

		final GridView gridView = (GridView) this.findViewById(R.id.gridview);
		Cursor cursor = getVideoCursor();

		// A null cursor from the query shows the blank view instead of the grid.
		if (cursor == null) {
			gridView.setVisibility(View.GONE);
			this.findViewById(R.id.blank).setVisibility(View.VISIBLE);
		} else {
			// Lets the activity manage the cursor's lifecycle.
			startManagingCursor(cursor);
			final CursorAdapter adapter = new CursorAdapter(this, cursor) {

				@Override
				public View newView(Context context, Cursor cursor,
						ViewGroup parent) {
					return LayoutInflater.from(context).inflate(
							R.layout.local_video_item, parent, false);
				}

				@Override
				public void bindView(View view, Context context, Cursor cursor) {

					long duration = cursor.getInt(cursor
							.getColumnIndex(MediaStore.Video.Media.DURATION));

					// Milliseconds to seconds with two decimals, e.g. 3456 ms becomes "3.46".
					double durationSeconds = duration / 1000.0;
					String show = String.format("%.2f", durationSeconds);
					TextView textview = (TextView) view
							.findViewById(R.id.video_duration);
					textview.setText("时长：" + show + "s");

					ImageView thumb = (ImageView) view
							.findViewById(R.id.video_thumb);
					String path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Video.Media.DATA));
					Bitmap bitmap;
					// A thumbnail shown again becomes the newest key in the same step that reads it,
					// so a thumbnail loading meanwhile cannot evict and recycle it before it shows.
					synchronized (mKeys) {
						bitmap = mCaches.get(path);
						if (bitmap != null) {
							mKeys.remove(path);
							mKeys.add(path);
						}
					}
					// Grid views are reused, so the path tag lets ThumbTask apply its bitmap only
					// if the view still shows that video; the old image is cleared meanwhile.
					thumb.setTag(path);
					thumb.setImageBitmap(null);
					if (bitmap != null) {
						thumb.setImageBitmap(bitmap);

					} else {

						// Each bind that misses the cache starts its own task, even for a path
						// that already has one running.
						ThumbTask task = new ThumbTask(thumb, path);

						task.execute();
					}
				}
			};

			// A cursor with no rows also shows the blank view.
			if (adapter.isEmpty()) {
				gridView.setVisibility(View.GONE);
				this.findViewById(R.id.blank).setVisibility(View.VISIBLE);
			} else {
				gridView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// The dialog stays up during navigation and is dismissed in onDestroy.
						showDialog();
						Cursor cursor = (Cursor) adapter.getItem(position);
						cursor.moveToPosition(position);
						String path = cursor.getString(cursor
								.getColumnIndex(MediaStore.Video.Media.DATA));

						toEditVideo(path);

					}
				});
			}
		}
	}

	private Cursor getVideoCursor() {

		ContentResolver c = getContentResolver();
		String[] thumbColumns = new String[] { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE,
				MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.SIZE,
				MediaStore.Video.Media.DURATION, MediaStore.Video.Media.HEIGHT,
				MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.DISPLAY_NAME };

		// Keeps only MP4 files of at least 3000 ms and over 50000 bytes, newest first, which
		// matches the 3-second rule used for chooser picks.
		String selection = "mime_type='video/mp4' AND " + MediaStore.Video.Media.DURATION
				+ ">=3000" + " AND "
				+ MediaStore.Video.Media.SIZE + ">50000";
		String sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";

		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

		return c.query(uri, thumbColumns, selection, null, sortOrder);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Holds the lock so a task finishing late cannot change the cache while its bitmaps are
		// recycled.
		synchronized (mKeys) {
			for (int i = 0; i < mCaches.size(); i++) {

				Bitmap b = mCaches.get(mKeys.get(i));
				if (b != null && !b.isRecycled()) {
					b.recycle();
				}
			}
		}
		hideDialog();
	}

	private void showDialog() {
		// Indeterminate and not cancelable by the user.
		mProgressDialog = ProgressDialog.show(this, null, "跳转中...", true, false);
	}

	private void hideDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
	}

	/**
	 * Builds a micro thumbnail off the UI thread, stores it in the shared cache, then shows it if
	 * the target view still carries the same path.
	 */
	class ThumbTask extends AsyncTask<Void, Void, Bitmap> {

		private ImageView mImageView;
		private String mVideoPath;

		public ThumbTask(ImageView iv, String videoPath) {
			this.mImageView = iv;
			this.mVideoPath = videoPath;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// May return null; then nothing is cached and the view is set to no image.
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mVideoPath, MediaStore.Video.Thumbnails.MICRO_KIND);
			if (bitmap != null) {
				synchronized (mKeys) {
					// Evict the least recently shown thumbnail once the cache holds more than 50
					if (mCaches.size() > 50) {
						// mKeys holds paths from least to most recently shown, so index 0 is the
						// oldest cached thumbnail. Its bitmap is recycled before being dropped.
						if (mCaches.get(mKeys.get(0)) != null) {
							mCaches.get(mKeys.get(0)).recycle();
						}
						mCaches.remove(mKeys.get(0));
						mKeys.remove(0);
					}
					// Removing before adding keeps each path once in mKeys, at the newest end.
					// Since eviction runs before the put, a full cache of 51 drops one entry and
					// then returns to 51.
					mKeys.remove(mVideoPath);
					mKeys.add(mVideoPath);
					LogUtils.d(TAG, "mVideoPath:" + mVideoPath + "  bitmap:" + bitmap);
					mCaches.put(mVideoPath, bitmap);
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Skips views that have since been rebound to another video.
			if ((mImageView.getTag() != null)
					&& mImageView.getTag().equals(mVideoPath)) {
				mImageView.setImageBitmap(result);
			}
		}

	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_video_picker;
	}

	@Override
	protected void initView() {
		initWidget();
		
	}

	@Override
	protected void initData() {
		Intent intent = getIntent();
		if(intent !=null){
			// Falls back to the record screen's default constant when the extra is absent.
			mMaxTime = intent.getIntExtra("maxTime", VideoRecordActivity.TEN_SECONDS);
		}
		
	}
	
	/**
	 * Finishes this screen so that going back from the editor does not return here.
	 */
	protected void toEditVideo(String path) {
		Intent intent = new Intent(this, VideoEditActivity.class);
		intent.putExtra("video_path", path);
		intent.putExtra("maxTime", mMaxTime);
		startActivity(intent);
		finish();
	}

}
