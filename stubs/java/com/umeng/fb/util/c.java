// Stand-in for a UMeng feedback helper (obfuscated name c): where the picture of an image reply is kept.
package com.umeng.fb.util;

import android.content.Context;

import java.io.File;

public class c {

    public static String b(Context context, String replyId) {
        File dir = new File(context.getFilesDir(), "umeng_fb_images");
        dir.mkdirs();
        return new File(dir, replyId).getPath();
    }
}
