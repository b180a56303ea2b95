/*
 * Shrinks an image from a content Uri and writes it to a file as JPEG at quality 80, on an
 * AsyncTask. decodeBitmap reads the image's size first and picks a sample size from the longer
 * side of the screen; compressToFile then passes the decoded bitmap through a() and writes it to
 * the file built from c.b's return value. Only on success is the caller's path sent to the
 * handler.
 */
package qsbk.app.ye.ui.fb;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.umeng.fb.image.b;
import com.umeng.fb.util.c;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class FeedbackImageHelper extends b {

	public FeedbackImageHelper() {
		super();
	}

	private static final String TAG = FeedbackImageHelper.class.getName();
	
	/**
	 * Skips null and already-recycled bitmaps, so the finally block in compressToFile can call it
	 * in any case.
	 */
	private static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
	/**
	 * The Message carries the path passed in, not the name returned by c.b. On failure no message
	 * is sent, so the caller hears nothing.
	 */
	public static void compressInBackground(final Context context, final Uri uri,
			final String path, final Handler handler) {

		new AsyncTask<Void, Boolean, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return compressToFile(context, uri, path);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result) {
					Message msg = new Message();
					msg.obj = path;
					handler.sendMessage(msg);
				} 
			}
		}.execute();
	}
	
	private static boolean compressToFile(Context context, Uri uri, String path) {
		final String fName = c.b(context, path);
		File file = new File(fName);
		Bitmap bm = null;
		FileOutputStream fos = null;
		try {
			// The result of decodeBitmap can be null when the image size cannot be read; the
			// compress call is then skipped.
			bm = a(decodeBitmap(context, uri));
			fos = new FileOutputStream(file);
			if (bm != null) {
				bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			}
		} catch (Exception e) {
			// Removes the half-written file, so a failed run leaves nothing behind.
			file.delete();
			e.printStackTrace();
			return false;
		} finally {
			// The bitmap is recycled here, after compress has written its bytes to the stream.
			recycleBitmap(bm);
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return true;
	}
	/**
	 * Static synchronized, so only one decode runs at a time across all threads.
	 */
	private synchronized static Bitmap decodeBitmap(Context context, Uri uri)
			throws IOException {
		Bitmap bm = null;
		int sampleSize = 1;
		ContentResolver cr = context.getContentResolver();
		InputStream in = cr.openInputStream(uri);
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		// The bounds pass uses up the stream, so the Uri is opened again for the real decode.
		in.close();

		// A size of -1 means the bounds pass could not read the image; no bitmap is decoded and
		// null is returned.
		if (options.outWidth != -1 && options.outHeight != -1) {
			int max = options.outHeight > options.outWidth ? options.outHeight
					: options.outWidth;

			int screenMax = getScreenMaxSide(context);
			if (max > screenMax) {
				// Integer division. For example, a 4000x3000 image on a 1920x1080 screen gives
				// 4000 / 1920 = 2; an image no larger than the screen keeps sampleSize 1.
				sampleSize = max / screenMax;
			}

			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			in = cr.openInputStream(uri);
			bm = BitmapFactory.decodeStream(in, null, options);
			in.close();
		}

		return bm;
	}

	/**
	 * Returns the longer side of the default display in pixels, so the limit is the same in
	 * portrait and landscape.
	 */
	private static int getScreenMaxSide(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels > dm.widthPixels ? dm.heightPixels
				: dm.widthPixels;
	}

}
