/*
 * Absolute storage paths, built once when the class loads by appending to the external storage
 * directory. ROOT and its video, camera, temp and favorite subpaths sit under a ye folder. The
 * video cache root sits under Android/data, with cache beneath it.
 */
package qsbk.app.ye.localization;

import android.os.Environment;

public class LocalPath {

    public static final String ROOT = Environment.getExternalStorageDirectory()+"/ye";
    
    //video
    public static final String VIDEO = ROOT+"/video";
    /** 存放录制的待上传的视频 */
    public static final String CAMERA = VIDEO+"/camera";
    /** 存放合成视频过程中的临时文件 */
    public static final String TEMP = VIDEO+"/temp";

    /** 保存下载和合成的视频的存储路径 */
    public static final String VIDEO_CACHE_ROOT = Environment.getExternalStorageDirectory()+"/Android/data/qsbk.app.ye/video";
    /** 保存最终合成并播放的视频的缓存路径 */
    public static final String VIDEO_CACHE = VIDEO_CACHE_ROOT+"/cache";
    /** 保存我的收藏 */
    public static final String VIDEO_LOCAL_FAVORITE = ROOT+"/favorite";
}
