// Stand-in for UMeng feedback's image loader (obfuscated name a): shows a picture file in an ImageView,
// decoded off the main thread and scaled down to about the given size.
package com.umeng.fb.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public class a {
    private static a sInstance;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized a a() {
        if (sInstance == null) {
            sInstance = new a();
        }
        return sInstance;
    }

    public void a(final String path, final ImageView imageView, final int size) {
        imageView.setTag(path);
        imageView.setImageDrawable(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                if (options.outWidth <= 0 || options.outHeight <= 0) {
                    return;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / Math.max(1, size));
                final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // the row may show another reply by now
                        if (bitmap != null && path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }
}
