/*
 * Manages the video cache directory. With auto-clear on, delete removes the older half of its
 * top-level entries by modification time; otherwise it removes the whole tree. caculateSize totals
 * its size through the base helper, and write and read do nothing.
 */
package qsbk.app.ye.localization;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CacheLocalAction extends BaseLocalAction{

    /**
     * Chooses between partial and full clearing in delete.
     */
    private boolean mAutoClear = false;
    
    public CacheLocalAction(int action) {
        super(action);
    }
    
    public void setAutoClear(boolean autoClear) {
        mAutoClear = autoClear;
    }

    @Override
    public void write() {
    }

    @Override
    public void read() {
    }


    @Override
    public void delete() {
        if(mAutoClear) {
            clearOldCache();
        } else {
            deleteDir(LocalPath.VIDEO_CACHE_ROOT);
        }
    }

    @Override
    public void caculateSize() {
        caculateSize(LocalPath.VIDEO_CACHE_ROOT);
    }
    
    /**
     * Example: 5 entries lose the oldest 2, and 1 entry loses none. A directory entry goes through
     * deleteDir, which fires a success callback each time; a plain file is deleted without any
     * callback.
     */
    public void clearOldCache() {
        File root = new File(LocalPath.VIDEO_CACHE_ROOT);
        if (root.isDirectory()) {
            File[] files = root.listFiles();
            // The list is a view backed by the array, so sorting it in place works.
            List<File> fileList = Arrays.asList(files);
            int length = fileList.size();
            if (length == 0) {
                return;
            }
            Collections.sort(fileList, new Comparator<File>() {

                @Override
                public boolean equals(Object o) {
                    return true;
                }

                @Override
                public int compare(File lhs, File rhs) {
                    // The sign of the long difference is mapped to -1, 0 or 1 rather than cast to
                    // int, which could overflow.
                    long delt = lhs.lastModified() - rhs.lastModified();
                    if (delt > 0) {
                        return 1;
                    } else if (delt == 0) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });

            // 按修改时间从旧到新排序后，删除前一半缓存
            for (int i = 0; i < length / 2; i++) {
                File file = fileList.get(i);
                if (file.isDirectory()) {
                    deleteDir(file.getAbsolutePath());
                } else if (file.exists()) {
                    file.delete();
                }
            }
        }
    }
}
