/*
 * File helpers: the cache directory under LocalPath.ROOT, deleting a cached file by tag, a
 * buffered copy that reports success as a boolean, and resolving a file or content Uri to a
 * filesystem path through the MediaStore DATA column.
 */
package qsbk.app.ye.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import qsbk.app.ye.localization.LocalPath;

/**
 * 文件相关工具
 */
public class FileUtils {

    /**
     * 本地缓存数据(序列化的列表等)所在目录
     */
    public static String getCacheDataPath() {
        return LocalPath.ROOT + "/cache";
    }

    public static void deletCacheDataFile(String tag) {
        File file = new File(getCacheDataPath(), tag);
        // A missing file is left alone, and the result of delete is ignored.
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 复制文件，目标已存在且 overwrite 为 false 时不复制，返回是否成功
     */
    public static boolean copyfile(File from, File to, boolean overwrite) {
        // The source must be a readable regular file; a directory returns false.
        if (!from.isFile() || !from.canRead()) {
            return false;
        }
        if (to.exists()) {
            if (!overwrite) {
                return false;
            }
            to.delete();
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            SdcardUtils.createFolder(to.getParent());
            is = new FileInputStream(from);
            os = new FileOutputStream(to);
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // On a read or write error the partial target is deleted, so no truncated copy stays
            // behind.
            to.delete();
            return false;
        } finally {
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uri 对应的本地文件路径: file:// 直接取路径，content:// 查询 _data 列，查不到返回 null
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Returns null for other schemes, an empty cursor or no cursor; getColumnIndexOrThrow
        // throws IllegalArgumentException when the column is missing.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { MediaStore.MediaColumns.DATA };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } finally {
                // The cursor is closed even after the return inside the try.
                if (cursor != null) cursor.close();
            }
        }
        return null;
    }
}
