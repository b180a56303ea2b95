/*
 * Thin file-system helpers: the mounted check is delegated to DeviceUtils, and createNewFile
 * builds on createFolder so a file can be made in a directory that does not exist yet.
 */
package qsbk.app.ye.util;

import java.io.File;
import java.io.IOException;

/**
 * SD卡相关工具
 */
public class SdcardUtils {

    public static boolean isSDCardMounted() {
        return DeviceUtils.isExternalStorageAvailable();
    }

    /**
     * 创建目录(含父目录)，已存在时什么也不做
     */
    public static void createFolder(String path) throws IOException {
        File dir = new File(path);
        // mkdirs fails on a path that exists as a regular file, so that case ends in the
        // IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can not create folder " + path);
        }
    }

    /**
     * 在 dir 下创建文件 name(目录不存在时先创建)，返回该文件
     */
    public static File createNewFile(String dir, String name) throws IOException {
        createFolder(dir);
        File file = new File(dir, name);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }
}
