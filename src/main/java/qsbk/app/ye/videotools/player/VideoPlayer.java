/*
 * Wraps an Android MediaPlayer behind its own listener interfaces and adds looping and cached
 * network playback. A local path goes straight to the MediaPlayer. For a URL, prepareAsync instead
 * starts an HttpDownLoadController, whose progress is posted to the main thread as
 * INFO_CACHE_PROGRESS; at 100 the cached file is handed to the MediaPlayer and prepared. A stall
 * check on the main handler reports an IO error if progress does not rise within 20 seconds.
 * Playback calls are ignored until onPrepared and after release.
 */
package qsbk.app.ye.videotools.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.File;

import qsbk.app.ye.network.localproxy.Cache;
import qsbk.app.ye.network.localproxy.HttpDownLoadController;
import qsbk.app.ye.network.localproxy.HttpProxyServer;
import qsbk.app.ye.network.localproxy.IProgressListener;
import qsbk.app.ye.util.LogUtils;

/**
 * 视频播放器。原生播放引擎不在时由系统的MediaPlayer播放；网络视频先由本地代理的下载控制
 * （{@link HttpDownLoadController}）缓存到缓存文件，过程中以onInfo(1, 百分比)报告缓存进度，缓存完成后从缓存文件播放。
 * 回调都在主线程。
 */
public class VideoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, IProgressListener {

    private static final String TAG = VideoPlayer.class.getSimpleName();

    /**
     * onInfo的what：缓存进度，extra为0~100
     */
    public static final int INFO_CACHE_PROGRESS = 1;

    /**
     * Stall window in milliseconds.
     */
    private static final int STALL_TIMEOUT = 20 * 1000;

    public interface OnPreparedListener {
        void onPrepared(VideoPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(VideoPlayer mp);
    }

    public interface OnErrorListener {
        void onError(VideoPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        void onInfo(VideoPlayer mp, int what, int extra);
    }

    /**
     * Progress reports from the download thread and all posted errors reach listeners through this
     * main-looper handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mPlayer;
    private String mUrl;
    private HttpDownLoadController mDownLoad;
    /**
     * -1 means nothing has been reported yet, so the first report, even 0 percent, is passed on.
     */
    private int mCacheProgress = -1;
    /**
     * Progress seen at the previous stall check; if it equals mCacheProgress at the next check,
     * nothing arrived in between.
     */
    private int mCheckedProgress = -1;
    private boolean mCached = false;
    private boolean mPrepared = false;
    private boolean mReleased = false;
    /**
     * Set by the first setDataSource, so reset only tears down state for the second and later
     * sources.
     */
    private boolean mHasSource = false;
    /**
     * Repeats still to play; see setLoop.
     */
    private int mLoop = 0;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;

    public static VideoPlayer create() {
        try {
            // Returns null instead of throwing when the MediaPlayer cannot be built, so callers
            // must check the result.
            return new VideoPlayer();
        } catch (Exception e) {
            LogUtils.e(TAG, "create player failed", e);
            return null;
        }
    }

    private VideoPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
    }

    /**
     * 播放本地文件
     */
    public void setDataSource(String path) {
        reset();
        // A null URL makes prepareAsync take the plain MediaPlayer path.
        mUrl = null;
        try {
            mPlayer.setDataSource(path);
        } catch (Exception e) {
            LogUtils.e(TAG, "setDataSource " + path, e);
            // Failures are reported through postError, asynchronously on the main thread, rather
            // than thrown.
            postError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * 播放网络视频，边下载边缓存到cachePath（即Cache.getCacheFilePath(url)，下载控制按url确定）
     */
    public void setDataSource(String url, String cachePath) {
        reset();
        // Nothing reaches the MediaPlayer here; it gets a source only in playCache, once the
        // download completes.
        mUrl = url;
    }

    /**
     * 同一个播放器换视频时，先停掉上一个视频的下载和播放
     */
    private void reset() {
        // Stops the old video's stall check and download and clears progress so the new source
        // starts from -1.
        if (mHasSource && !mReleased) {
            mHandler.removeCallbacks(mStallCheck);
            stopDownLoad();
            // MediaPlayer.reset returns it to the idle state, in which setDataSource is allowed
            // again.
            mPlayer.reset();
            mPrepared = false;
            mCached = false;
            mCacheProgress = -1;
            mCheckedProgress = -1;
        }
        mHasSource = true;
    }

    public void setSurface(Surface surface, int width, int height) {
        if (!mReleased) {
            mPlayer.setSurface(surface);
        }
    }

    public void prepareAsync() {
        if (mReleased) {
            return;
        }
        if (mUrl == null) {
            try {
                mPlayer.prepareAsync();
            } catch (Exception e) {
                LogUtils.e(TAG, "prepareAsync", e);
                postError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return;
        }
        // A second call while a download exists does nothing, so at most one download runs per
        // source.
        if (mDownLoad == null) {
            try {
                // 不带播放器连接的请求：下载控制只把视频下载到缓存文件并报告进度
                HttpProxyServer.HttpGetRequest request = new HttpProxyServer().new HttpGetRequest(null,
                        "GET /" + mUrl + " HTTP/1.1\r\n\r\n");
                mDownLoad = new HttpDownLoadController(request, this);
                mDownLoad.start();
                mHandler.postDelayed(mStallCheck, STALL_TIMEOUT);
            } catch (Exception e) {
                LogUtils.e(TAG, "download " + mUrl, e);
                postError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    /**
     * 下载线程回调的缓存进度
     */
    @Override
    public void onProgressUpdate(int currentLength, int totalLength) {
        if (totalLength <= 0) {
            return;
        }
        // Computed in long because currentLength*100 overflows int for large files: 150 MB of 200
        // MB gives 75. The result is capped at 100.
        final int percent = (int) Math.min(100, currentLength * 100L / totalLength);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Drops reports after release and any not higher than the last, so listeners see
                // strictly rising percentages.
                if (mReleased || percent <= mCacheProgress) {
                    return;
                }
                mCacheProgress = percent;
                if (mOnInfoListener != null) {
                    mOnInfoListener.onInfo(VideoPlayer.this, INFO_CACHE_PROGRESS, percent);
                }
                // mCached makes playCache run once per source.
                if (percent >= 100 && !mCached) {
                    mCached = true;
                    mHandler.removeCallbacks(mStallCheck);
                    playCache();
                }
            }
        });
    }

    private void playCache() {
        // When the cache file is gone, the path falls back to the local video path.
        String path = Cache.getCacheFilePath(mUrl);
        if (!new File(path).exists()) {
            // 下载完成且已被移到本地视频目录
            path = Cache.getLocalFilePath(mUrl);
        }
        LogUtils.d(TAG, "play cache " + path);
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            LogUtils.e(TAG, "play cache " + path, e);
            postError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * 一段时间内缓存进度没有变化则视为下载失败
     */
    private Runnable mStallCheck = new Runnable() {
        @Override
        public void run() {
            // After release, or once the cache is complete, the check ends without rescheduling.
            if (mReleased || mCached) {
                return;
            }
            // For example, 30 at one check and still 30 at the next ends the download with an IO
            // error; 30 then 45 schedules another check.
            if (mCacheProgress == mCheckedProgress) {
                stopDownLoad();
                postError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            } else {
                mCheckedProgress = mCacheProgress;
                mHandler.postDelayed(this, STALL_TIMEOUT);
            }
        }
    };

    private void postError(final int what, final int extra) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, so an error posted just before release is not
                // delivered.
                if (!mReleased && mOnErrorListener != null) {
                    mOnErrorListener.onError(VideoPlayer.this, what, extra);
                }
            }
        });
    }

    /**
     * 循环次数，-1为无限循环，0为不循环
     */
    public void setLoop(int loop) {
        mLoop = loop;
    }

    public void start() {
        if (mPrepared && !mReleased) {
            mPlayer.start();
        }
    }

    public void pause() {
        if (mPrepared && !mReleased && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    public void stop() {
        if (mPrepared && !mReleased) {
            mPlayer.stop();
            // A stopped MediaPlayer must be prepared again, so start, seekTo and the getters do
            // nothing until the next onPrepared.
            mPrepared = false;
        }
    }

    public void seekTo(int msec) {
        if (mPrepared && !mReleased) {
            mPlayer.seekTo(msec);
        }
    }

    public long getCurrentPosition() {
        return mPrepared && !mReleased ? mPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return mPrepared && !mReleased ? mPlayer.getDuration() : 0;
    }

    public void release() {
        if (mReleased) {
            return;
        }
        // The flag is set first so that runnables already queued on the handler see it and return.
        mReleased = true;
        mPrepared = false;
        mHandler.removeCallbacks(mStallCheck);
        mPlayer.release();
        stopDownLoad();
    }

    /**
     * 停止下载；已缓存完整的文件由下载控制移到本地视频目录
     */
    private void stopDownLoad() {
        if (mDownLoad != null) {
            mDownLoad.stop();
            mDownLoad = null;
        }
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Fires both for a local path and for the cached file prepared in playCache.
        mPrepared = true;
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(this);
        }
    }

    /**
     * 每播完一遍回调一次，需要循环时从头再播
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(this);
        }
        // For example, setLoop(2) replays at the first completion (count 1) and the second (count
        // 0), then stops at the third, so n gives n+1 plays in all; -1 never counts down.
        if (mLoop != 0 && mPrepared && !mReleased) {
            if (mLoop > 0) {
                mLoop--;
            }
            mPlayer.seekTo(0);
            mPlayer.start();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(this, what, extra);
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }
}
