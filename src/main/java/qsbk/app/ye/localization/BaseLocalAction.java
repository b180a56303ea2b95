/*
 * Base for file actions on external storage. It keeps an action code, one ILocalListener, and
 * synchronized helpers that serialize or load a value object, delete a file or a directory tree,
 * copy a stream to a file and total a directory's size. The helpers check that the SD card is
 * mounted and that path arguments are non-empty before touching files, and report results through
 * the listener. Subclasses choose the paths and implement write, read, delete and caculateSize
 * with these helpers.
 */
package qsbk.app.ye.localization;

import android.text.TextUtils;

import com.cytatro.statsdk.StatSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import qsbk.app.ye.YeApplication;
import qsbk.app.ye.model.BaseValueObject;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.SdcardUtils;

public abstract class BaseLocalAction {

    private final String TAG = BaseLocalAction.class.getSimpleName();
    /**
     * Message passed to onFailInSdcard when the card check or the argument check fails.
     */
    private final String SD_UNMOUNT = "sd卡未挂载...";
    
    /**
     * Action codes stored in mLocalAction; isReadAction and isWriteAction compare against them.
     */
    public static final int ACTION_WRITE = 0;
    public static final int ACTION_READ = 1;
    public static final int ACTION_DELETE = 2;
    public static final int ACTION_CACULATE_SIZE = 3;
    
    /**
     * Starts at -1 but is always overwritten by the constructor.
     */
    public int mLocalAction = -1;
    
    public void setAction(int localAction) {
        mLocalAction = localAction;
    }
    
    public int getAction() {
        return mLocalAction;
    }
    
    public boolean isReadAction() {
        return mLocalAction == ACTION_READ;
    }
    
    public boolean isWriteAction() {
        return mLocalAction == ACTION_WRITE;
    }
    
    public BaseLocalAction(int localAction) {
        this.mLocalAction = localAction;
    }
    
    /**
     * One listener slot. The delete and size helpers call it without a null check, so one must be
     * added before they run.
     */
    private ILocalListener mLocalListener;
    
    public void addLocalListener(ILocalListener localListener) {
        this.mLocalListener = localListener;
    }
    public void removeLocalListener() {
        this.mLocalListener = null;
    }

    /**
     * Serializes the object with Java serialization into a file created by
     * SdcardUtils.createNewFile. When that returns null, neither callback fires. Any exception,
     * including one thrown by the success callback itself, is caught and reported as failure with
     * an empty message.
     */
    protected synchronized void writeObjectToSD(String parentPath, String fileName, BaseValueObject object) {
        if (!SdcardUtils.isSDCardMounted()) {
            if(mLocalListener!=null) mLocalListener.onFailInSdcard(SD_UNMOUNT);
            return;
        }
        if(TextUtils.isEmpty(parentPath) || TextUtils.isEmpty(fileName) || object == null) {
            if(mLocalListener!=null) mLocalListener.onFailInSdcard(SD_UNMOUNT);
            return;
        }
        LogUtils.d(TAG, "parentPath:"+parentPath+" fileName:"+fileName+" object:"+object); 
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            File file = SdcardUtils.createNewFile(parentPath, fileName);
            if(file != null) {
                fos = new FileOutputStream(file);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(object);
                oos.flush();
                if(mLocalListener!=null) {
                    mLocalListener.onSucessInSdcard(object);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Records an error_logic event carrying the file path and the exception text.
            StatSDK.onEvent(YeApplication.getAppContext(), "error_logic", parentPath+"/"+fileName, e.toString(), "", "");
            if(mLocalListener!=null) mLocalListener.onFailInSdcard("");
        } finally{
            // Closing the object stream first also closes the file stream it wraps, so the second
            // close has no further effect.
            if(oos!=null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(fos!=null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the file at parentPath + "/" + fileName and passes the loaded object to the success
     * callback. A missing file reports failure with an empty message.
     */
    protected synchronized void readObjectFromSD(String parentPath, String fileName) {
        if (!SdcardUtils.isSDCardMounted()) {
            if(mLocalListener!=null) mLocalListener.onFailInSdcard(SD_UNMOUNT);
            return;
        }
        if(TextUtils.isEmpty(parentPath) || TextUtils.isEmpty(fileName)) {
            if(mLocalListener!=null) mLocalListener.onFailInSdcard(SD_UNMOUNT);
            return;
        }
        LogUtils.d(TAG, "parentPath:"+parentPath+" fileName:"+fileName); 
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Object object = null;
        File file = new File(parentPath+"/"+fileName);
        if(file != null && file.exists()) {
            try {
                fis = new FileInputStream(file);
                ois = new ObjectInputStream(fis);
                if(ois != null) {
                    object = ois.readObject();
                }
                // A stored object that is not a BaseValueObject throws ClassCastException here,
                // which the catch turns into a failure callback.
                if(mLocalListener!=null) mLocalListener.onSucessInSdcard((BaseValueObject) object);
            } catch (Exception e) {
                e.printStackTrace();
                StatSDK.onEvent(YeApplication.getAppContext(), "error_logic", parentPath+"/"+fileName, e.toString(), "", "");
                if(mLocalListener!=null) mLocalListener.onFailInSdcard("");
            } finally{
                if(ois!=null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(fis!=null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if(mLocalListener!=null) {
                mLocalListener.onFailInSdcard("");
            }
        }
    }
    
    /**
     * Reports success whenever the path is non-empty and the card is mounted, even if the file did
     * not exist or was not deleted.
     */
    protected synchronized void deleteFile(String filePath) {
        if(TextUtils.isEmpty(filePath)) {
            mLocalListener.onFailInSdcard("");
            return;
        }
        if(!SdcardUtils.isSDCardMounted()) {
            mLocalListener.onFailInSdcard(SD_UNMOUNT);
            return;
        }
        File file = new File(filePath);
        if(file != null && file.exists()) {
            file.delete();
        }
        mLocalListener.onSucessInSdcard(null);
    }
    
    /**
     * Removes the whole tree below dirPath and the directory itself, then reports success with
     * null.
     */
    protected synchronized void deleteDir(String dirPath) {
        if(TextUtils.isEmpty(dirPath)) {
            mLocalListener.onFailInSdcard("");
            return;
        }
        if(!SdcardUtils.isSDCardMounted()) {
            mLocalListener.onFailInSdcard(SD_UNMOUNT);
            return;
        }
        deleteAll(dirPath);
        mLocalListener.onSucessInSdcard(null);
    }
    
    /**
     * Depth-first: contents are deleted before the directory. A path that is not a directory is
     * left untouched.
     */
    private void deleteAll(String dirPath) {
        File beDeleted = new File(dirPath);
        if(beDeleted.isDirectory()) {
            File[] fs = beDeleted.listFiles();
            for (File file : fs) {
                if(file !=null && file.exists()) {
                    if (file.isDirectory()) {
                        deleteAll(file.getAbsolutePath());
                    } else if (file.isFile()) {
                        file.delete();
                    }
                }
            }
            beDeleted.delete();
        }
    }
    
    /**
     * Copies the stream into a newly created file in 8 KB chunks. The input stream is not closed
     * here, so the caller still owns it.
     */
    protected synchronized void writeFile(String parentPath, String title, InputStream is) {
        if (!SdcardUtils.isSDCardMounted()) {
            if(mLocalListener!=null) mLocalListener.onFailInSdcard(SD_UNMOUNT);
            return;
        }
        FileOutputStream fos = null;
        try {
            File file = SdcardUtils.createNewFile(parentPath, title);
            byte[] b = new byte[8 * 1024];
            fos = new FileOutputStream(file);
            int len;
            while((len = is.read(b)) != -1) {
                fos.write(b, 0, len);
            }
            fos.flush();
            if(mLocalListener!=null) mLocalListener.onSucessInSdcard(null);
        } catch (IOException e) {
            e.printStackTrace();
            if(mLocalListener!=null) mLocalListener.onFailInSdcard("");
        }finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * State shared across the recursion of caculateSize: depth 0 marks the outermost call.
     */
    private int size = 0;
    private int depth = 0;
    /**
     * Only the outermost call resets size and reports it. Example: a folder holding a 100-byte
     * file and a subfolder with a 50-byte file adds 50 at depth 1 and 100 at depth 0, and reports
     * 150.
     */
    protected void caculateSize(String path) {
        if(TextUtils.isEmpty(path)) {
            mLocalListener.onFailInSdcard("");
            return;
        }
        if(!SdcardUtils.isSDCardMounted()) {
            mLocalListener.onFailInSdcard(SD_UNMOUNT);
            return;
        }
        if(depth == 0) {
            size = 0;
        }
        File measured = new File(path);
        if(measured.exists()) {
            if(measured.isDirectory()) {
                    File[] fs = measured.listFiles();
                    for (File file : fs) {
                        if(file !=null && file.exists()) {
                            if (file.isDirectory()) {
                                depth++;
                                caculateSize(file.getAbsolutePath());
                                depth--;
                            } else {
                                size += file.length();
                            }
                            LogUtils.d(TAG, "path:"+file.getAbsolutePath());
                        }
                    }
            }
        }
        if(depth == 0) {
            // Reported as a boxed Long of the accumulated byte total.
            mLocalListener.onSucessInSdcard((long) size);
        }
    }
    
    public abstract void write();
    public abstract void read();
    public abstract void delete();
    public abstract void caculateSize();
}
