// Stand-in for UMeng feedback's picture helper (obfuscated name b): checks a picked picture and
// prepares a decoded one for JPEG.
package com.umeng.fb.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import java.io.InputStream;

public class b {

    /** True when the Uri names a readable picture. */
    public static boolean a(Context context, Uri uri) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            return options.outWidth > 0 && options.outHeight > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Puts a picture with transparency on white, which JPEG would otherwise turn black. */
    public static Bitmap a(Bitmap bitmap) {
        if (bitmap == null || !bitmap.hasAlpha()) {
            return bitmap;
        }
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();
        return out;
    }
}
