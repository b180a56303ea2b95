/*
 * Caches one serialized value object in a file named by tag under the cache data directory. write
 * stores the object set through setObject, read loads it back and delete removes the file, each
 * reporting through the base listener.
 */
package qsbk.app.ye.localization;

import java.io.File;

import qsbk.app.ye.model.BaseValueObject;
import qsbk.app.ye.util.FileUtils;

public class ArticleLocalAction extends BaseLocalAction{

    private String parentPath = FileUtils.getCacheDataPath();
    private String tag;
    private BaseValueObject object;

    public ArticleLocalAction(int action, String tag) {
        super(action);
        this.tag = tag;
    }
    
    /**
     * Must be set before write; a null object makes write report failure.
     */
    public void setObject(BaseValueObject object) {
        this.object = object;
    }
    
    @Override
    public void write() {
        writeObjectToSD(parentPath, tag, object);
    }

    @Override
    public void read() {
        readObjectFromSD(parentPath, tag);
    }

    @Override
    public void delete() {
        deleteFile(parentPath+"/"+tag);
    }
    
    /**
     * True only for a readable, non-empty regular file; the content is not checked.
     */
    public boolean isCached() {
        File file = new File(parentPath + "/" + tag);
        return file.isFile() && file.exists() && file.canRead() && file.length() > 0;
    }

    @Override
    public void caculateSize() {
    }
}
