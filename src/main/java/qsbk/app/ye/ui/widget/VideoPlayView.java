/*
 * Shows one video inside a square, scrollable viewport and drives a VideoPlayer that renders onto
 * a TextureView. setView sizes the texture so the video's shorter side fills the viewport width,
 * then prepares playback once a Surface exists, either at once or from the texture's availability
 * callback. Remote videos are streamed through a cache file, and when the player reports the cache
 * complete, detaching the view moves that file to the local video path. Player callbacks feed
 * statistics and play counts for an article, then forward to the caller's listeners. After a touch
 * ends, the scroll offset is polled until it stops changing and reported in video pixels.
 */
package qsbk.app.ye.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cytatro.statsdk.StatSDK;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import qsbk.app.ye.R;
import qsbk.app.ye.YeApplication;
import qsbk.app.ye.localization.LocalPath;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.network.localproxy.Cache;
import qsbk.app.ye.network.localproxy.IProgressListener;
import qsbk.app.ye.util.LogUtils;
import qsbk.app.ye.util.SdcardUtils;
import qsbk.app.ye.util.SpPlayCountUtil;
import qsbk.app.ye.util.TimeDelta;
import qsbk.app.ye.videotools.player.VideoPlayer;

public class VideoPlayView extends RelativeLayout {
	private static final String TAG = VideoPlayView.class.getSimpleName();
	public static final int HORIZONTAL = 0; // 水平滚动
	public static final int VERTICAL = 1; // 垂直滚动
	private Surface mSurface = null;
	private int mSurfaceWidth = 0;
	private int mSurfaceHeight = 0;

	private HVScrollView mScrollView;
	private Context mContext;
	private VideoPlayer mVideoPlayer;
	private String mVideoPath;
	/**
	 * True when there is no article or the path is already local; prepare then skips the cache
	 * file, and the prepared, info and completion callbacks skip wait statistics.
	 */
	private boolean mCachedLocalVideoPath = false;
	private int mWidth;
	private int mHeight;
	private LinearLayout mPreview;

	/**
	 * Set in setView to the axis along which the scaled video overflows the square viewport; it
	 * selects scrollX or scrollY when a scroll stops.
	 */
	private int mOritation = HORIZONTAL;
	private int mScreenWidth;
	private TextureView mTextureView;
	/**
	 * Viewport pixels per video pixel, used to convert a scroll distance back to video
	 * coordinates.
	 */
	private float mRatio = 1.0f;
	private Article mArticle;

	private VideoPlayer.OnPreparedListener mOnPreparedListener;

	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
	private VideoPlayer.OnCompletionListener mOnCompletionListener;
	private VideoPlayer.OnErrorListener mOnErrorListener;
	private VideoPlayer.OnInfoListener mOnInfoListener;
	private MediaPlayer.OnErrorListener mMediaErrorListener;

	private int mCurPlayPositon = 0;

	private boolean mLooping = true;

	private IProgressListener mProgressListener;
	/**
	 * Read only by the completion log line.
	 */
	private boolean mHasError = false;
	private boolean mAutoPlay = true;
	private TimeDelta mDelta = new TimeDelta();
	private long mLoadTimeDebug = 0;
	/**
	 * Set by cache progress info; checked and cleared on detach to decide whether the cache file
	 * is moved.
	 */
	private boolean mCacheComplete = false;
	/**
	 * Last polled scroll offset; the poll stops when a new reading equals it.
	 */
	private int mScrollDistance = 0;
	/**
	 * Handles messages with what 0 on the main thread to poll the scroll offset after a touch
	 * ends; what 1 pauses a MediaPlayer and rewinds it to 0.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				View view = (View) msg.obj;
				int distance = 0;
				switch (mOritation) {
				case HORIZONTAL:
					distance = view.getScrollX();
					break;
				case VERTICAL:
					distance = view.getScrollY();
					break;
				}

				// 滚动距离不再变化时视为滚动停止，否则继续轮询
				if (mScrollDistance == distance) {
					if (mOnScrollStopListener != null) {
						// Dividing by mRatio gives the offset in video pixels: a 300 px scroll at
						// ratio 1.5 reports 200.
						mOnScrollStopListener.onScrollStop(mOritation, (int) (mScrollDistance / mRatio));
					}
				} else {
					// Repolls every 10 ms while the offset keeps changing, as fling motion
					// continues after ACTION_UP.
					mHandler.sendMessageDelayed(mHandler.obtainMessage(0, view), 10);
					mScrollDistance = distance;
				}
				LogUtils.d(TAG, "mWidth:" + mWidth + " mHeight:" + mHeight + "" + "  mScrollDistance:" + mScrollDistance);
			} else if (1 == msg.what) {
				MediaPlayer mp = (MediaPlayer) msg.obj;
				mp.pause();
				mp.seekTo(0);
			}
			return false;
		}
	});
	private OnPauseListener mOnPauseListener;
	private OnScrollStopListener mOnScrollStopListener;

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// The flag is cleared before saving so a second detach does not try to move the file
		// again.
		if (mCacheComplete) {
			mCacheComplete = false;
			try {
				saveFileToLocal();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public VideoPlayView(Context context) {
		this(context, null);
	}

	public VideoPlayView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoPlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initWidget(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initWidget(Context context) {
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.layout_video_play_view, this);
		mScrollView = (HVScrollView) view.findViewById(R.id.scrollview);
		mPreview = (LinearLayout) view.findViewById(R.id.preview);
		mTextureView = (TextureView) findViewById(R.id.textureView);

	}

	/**
	 * Set view and start to play
	 * 
	 * @param article
	 * @param videoPath
	 * @param videoWidth
	 * @param videoHeight
	 * @param screenWidth
	 */
	public void setView(Article article, String videoPath, int videoWidth, int videoHeight, int screenWidth) {
		LogUtils.d(TAG, "setView videoWidth:" + videoWidth + "  videoHeight:" + videoHeight);
		this.mArticle = article;
		this.mVideoPath = videoPath;

		this.mCachedLocalVideoPath = article == null || Cache.isLocalVideoPath(mVideoPath);
		mScreenWidth = screenWidth;
		// 根据边长，算出另一边
		if (videoWidth <= videoHeight) {
			mWidth = mScreenWidth;
			mRatio = mWidth * 1.0f / videoWidth;
			mHeight = (int) (videoHeight * mRatio);
		} else {
			mHeight = mScreenWidth;
			mRatio = mHeight * 1.0f / videoHeight;
			mWidth = (int) (mRatio * videoWidth);
		}
		LogUtils.d(TAG, "setView mWidth:" + mWidth + "  mHeight:" + mHeight);
		
		
		// The viewport is always a screenWidth square; the longer scaled side overflows it and is
		// scrolled.
		LayoutParams params = (LayoutParams) mScrollView.getLayoutParams();
		params.width = mScreenWidth;
		params.height = mScreenWidth;
		mScrollView.setLayoutParams(params);

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPreview.getLayoutParams();
		// With 960x720 the preview wraps its width and scrolls horizontally; with 720x960 it wraps
		// its height and scrolls vertically.
		if (mWidth > mHeight) {
			layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
			layoutParams.height = mHeight;
			mPreview.setOrientation(LinearLayout.HORIZONTAL);
			mOritation = HORIZONTAL;
		} else {
			layoutParams.width = mWidth;
			layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			mPreview.setOrientation(LinearLayout.VERTICAL);
			mOritation = VERTICAL;
		}
		mPreview.setLayoutParams(layoutParams);

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTextureView.getLayoutParams();
		lp.width = mWidth;
		lp.height = mHeight;
		mTextureView.setLayoutParams(lp);
		mTextureView.setScaleX(1.00001f);

		mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {

			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
				LogUtils.d(TAG, "onSurfaceTextureSizeChanged");

			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				LogUtils.d(TAG, "onSurfaceTextureDestroyed");
				// The player and the Surface are released whenever the surface goes away, and
				// the TextureView releases its texture. The next onSurfaceTextureAvailable builds
				// a new player through prepare.
				if (mSurface != null) mSurface.release();
				mSurface = null;
				release();
				return true;
			}

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				LogUtils.d(TAG, "onSurfaceTextureAvailable width:" + width + "  height:" + height);
				mSurface = new Surface(surface);
				mSurfaceWidth = width;
				mSurfaceHeight = height;
				prepare(mSurface, width, height);
			}
		});
		// When the view is reused and a Surface already exists, onSurfaceTextureAvailable will not
		// fire again, so playback is prepared here directly.
		if (mSurface != null) {
			prepare(mSurface, mSurfaceWidth, mSurfaceHeight);
		}

		mScrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Polling starts only when the finger lifts; returning false lets the scroll view
				// still handle the touch.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = v;
					mHandler.sendMessage(msg);
				}
				return false;
			}
		});
	}

	/**
	 * Any exception from the player is swallowed and reported as position 0.
	 */
	public int getCurrentPosition() {
		if (mVideoPlayer != null) {
			try {
				return (int) mVideoPlayer.getCurrentPosition();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Falls back to 1 rather than 0 when no player exists.
	 */
	public int getVideoDuration() {
		if (mVideoPlayer != null) {
			return (int) mVideoPlayer.getDuration();
		}
		return 1;
	}

	public void setProgressUpdateListener(IProgressListener listner) {
		this.mProgressListener = listner;
	}

	/**
	 * Does nothing when mVideoPath is empty, which is how destroy keeps a later surface from
	 * restarting playback; the player is created lazily and reused if still present.
	 */
	private void prepare(Surface surface, int width, int height) {
		LogUtils.d(TAG, "prepare");
		if (!TextUtils.isEmpty(mVideoPath)) {
			if (mVideoPlayer == null) {
				mVideoPlayer = VideoPlayer.create();
			}
			if (mVideoPlayer != null) {
				mLoadTimeDebug = System.currentTimeMillis();
				// Remote videos get a cache file path under LocalPath.VIDEO_CACHE, whose folder is
				// created first; that file is what saveFileToLocal later moves.
				if (!mCachedLocalVideoPath) {
					File file = new File(LocalPath.VIDEO_CACHE);
					if (!file.exists()) {
						file.mkdirs();
					}
					mVideoPlayer.setDataSource(mVideoPath, Cache.getCacheFilePath(mVideoPath));
				} else {
					mVideoPlayer.setDataSource(mVideoPath);
				}
				mVideoPlayer.setSurface(surface, width, height);
				mVideoPlayer.prepareAsync();
				mVideoPlayer.setLoop(-1);
				// The listeners are attached after prepareAsync, so they are in place when
				// preparation completes asynchronously.
				mVideoPlayer.setOnPreparedListener(mPreparedListener);
				mVideoPlayer.setOnErrorListener(mErrorListener);
				mVideoPlayer.setOnInfoListener(mInfoListener);
				mVideoPlayer.setOnCompletionListener(mCompletionListener);
			}
		}
	}

	/**
	 * Seeks only while the position is still 0, so a range replay does not jump an already running
	 * video.
	 */
	public void seekTo(int pos) {
		if (mVideoPlayer != null && mVideoPlayer.getCurrentPosition() == 0) {
			mVideoPlayer.seekTo(pos);
		}
	}

	public void setVolume(float leftVolume, float rightVolume) {
		if (mVideoPlayer != null) {
		}
	}

	public void setDefaultVolume() {
		if (mVideoPlayer != null) {
			setVolume(1f, 1f);
		}
	}

	public static void autoSetVolume(VideoPlayView videoPlayView) {
		if (videoPlayView != null) {
			try {
				videoPlayView.setDefaultVolume();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void play() {
		if (mVideoPlayer != null) {
			autoSetVolume(this);
			mVideoPlayer.start();
		}

	}

	/**
	 * Starts playback at start and checks the position every 10 ms on a Timer thread until it
	 * reaches end; there is no null check on mVideoPlayer before start.
	 */
	public void play(final int start, final int end) {
		seekTo(start);
		mVideoPlayer.start();
		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				try {
					// A released player ends the polling instead of leaving the timer running.
					if (mVideoPlayer == null) {
						timer.cancel();
						return;
					}

					if (end <= mVideoPlayer.getCurrentPosition()) {
						// This runs on the Timer thread, so the pause is posted to the main thread,
						// where the player is released and OnPauseListener is called.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// pause() pauses the player and then notifies mOnPauseListener.
								pause();
							}
						});
						timer.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		timer.schedule(timerTask, 0, 10);
	}

	public void pause() {
		if (mVideoPlayer != null) {
			mVideoPlayer.pause();
			if (mOnPauseListener != null) {
				mOnPauseListener.onPause();
			}
		}
	}

	public void stop() {
		if (mVideoPlayer != null) {
			mVideoPlayer.stop();
		}

	}

	/**
	 * Stops and releases the player and nulls it, so the next prepare creates a fresh one.
	 */
	public void release() {
		if (mVideoPlayer != null) {
			mVideoPlayer.stop();
			mVideoPlayer.release();
			mVideoPlayer = null;
		}
	}

	/**
	 * Runs only when the cache file exists, creating the target folder before the rename.
	 */
	private void saveFileToLocal() throws IOException {
		LogUtils.d(TAG, "saveFileToLocal");
		File cacheFile = new File(Cache.getCacheFilePath(mVideoPath));
		if (cacheFile.isFile() && cacheFile.exists()) {
			File file = new File(Cache.getLocalFilePath(mVideoPath));
			SdcardUtils.createFolder(file.getParent());
			cacheFile.renameTo(file);
			// 删除缓存文件
			cacheFile.delete();
		}
	}

	/**
	 * Restores a saved position, starts playback if auto play is on, and then forwards to the
	 * caller's listener.
	 */
	private VideoPlayer.OnPreparedListener mPreparedListener = new VideoPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(VideoPlayer mp) {
			LogUtils.e(TAG, "load time:" + (System.currentTimeMillis() - mLoadTimeDebug));
			if (mCurPlayPositon != 0) {
				mp.seekTo(mCurPlayPositon);
			}
			if (mAutoPlay) {
				autoSetVolume(VideoPlayView.this);
				mp.start();
			}
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mp);
			}
			// Only article-backed remote videos record the first play and the wait time taken from
			// mDelta, then force the statistics report.
			if (!mCachedLocalVideoPath) {
				YeApplication.getApp().setFirstPlay(mArticle.id);
				StatSDK.onEvent(mContext, "video_wait_first_play", Long.toString(mArticle.id),
						(int) mDelta.getDelta());
				StatSDK.forceReport(mContext);
			}
		}
	};

	private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (mOnBufferingUpdateListener != null) {
				mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
			}
		}
	};

	private VideoPlayer.OnCompletionListener mCompletionListener = new VideoPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(VideoPlayer mp) {
			// The play count is saved whenever an article exists, but the completion timing is
			// recorded only for remote videos.
			if (!mCachedLocalVideoPath) {
				YeApplication.getApp().setFirstPlayCompletion(mArticle.id, (int) mDelta.getDelta());
			}
			if (mArticle != null) SpPlayCountUtil.getInstance().savePlayCount(mArticle.id);
			LogUtils.d(TAG, "onCompletion hasError:" + mHasError);
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mp);
			}
		}
	};

	private VideoPlayer.OnErrorListener mErrorListener = new VideoPlayer.OnErrorListener() {

		@Override
		public void onError(VideoPlayer mp, int what, int extra) {
			// A caller-set MediaPlayer error listener takes over entirely: it gets a null player,
			// and neither the statistics event nor mHasError is updated.
			if (mMediaErrorListener != null) {
				mMediaErrorListener.onError(null, what, extra);
				return;
			}
			StatSDK.onEvent(mContext, "video_play_error", Long.toString(mArticle.id), "" + what, "" + extra, "");
			LogUtils.d(TAG, "what:" + what + "  extra:" + extra);
			// Only these specific what or extra codes mark mHasError; other errors are still
			// forwarded below.
			if (extra == Integer.MIN_VALUE || extra == -1007 || what == 100) {
				mHasError = true;
			}
			if (mOnErrorListener != null) {
				mOnErrorListener.onError(mp, what, extra);
			}

		}
	};

	private VideoPlayer.OnInfoListener mInfoListener = new VideoPlayer.OnInfoListener() {

		@Override
		public void onInfo(VideoPlayer mp, int what, int extra) {
			LogUtils.e(TAG, "what:" + what + ", extra:" + extra);
			switch (what) {
			// extra is the cache percentage, passed on out of 100; reaching 100 marks the cache
			// complete, and any lower later value clears the flag again.
			case VideoPlayer.INFO_CACHE_PROGRESS: // 缓存进度
				if (mProgressListener != null) {
					mProgressListener.onProgressUpdate(extra, 100);
				}
				mCacheComplete = extra >= 100 ? true : false;
				break;
			case 3: // 缓冲结束
				LogUtils.e(TAG, "KPLAYER_INFO_BUFFERING_END extra:" + extra);
				// Wait statistics after buffering are recorded only for remote, article-backed
				// videos.
				if (!mCachedLocalVideoPath) {
					StatSDK.onEvent(mContext, "video_wait_continue_play", Long.toString(mArticle.id),
							(int) mDelta.getDelta());
				}
				break;
			default:
				break;
			}

			if (mOnInfoListener != null) {
				mOnInfoListener.onInfo(mp, what, extra);
			}
		}
	};

	/**
	 * Plays a local file (a recorded take) with no article, so no play counts or wait statistics.
	 */
	public void setParams(String path, boolean autoPlay, int width, int height) {
		// width doubles as the screen width, so the viewport is a width-sized square; a null
		// article makes setView treat the path as local.
		mAutoPlay = autoPlay;
		setView(null, path, width, height, width);
	}

	/**
	 * Releases the player and forgets the path, so a new surface does not replay it.
	 */
	public void destroy() {
		release();
		// Clearing the path makes prepare a no-op, so the surface callbacks cannot rebuild the
		// player.
		mVideoPath = null;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		mMediaErrorListener = listener;
	}

	public void setOnPreparedListener(VideoPlayer.OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listenre) {
		mOnBufferingUpdateListener = listenre;
	}

	public void setOnCompletionListener(VideoPlayer.OnCompletionListener onCompletionListener) {
		mOnCompletionListener = onCompletionListener;
	}

	public void setOnPauseListener(OnPauseListener onPauseListener) {
		mOnPauseListener = onPauseListener;
	}

	public void setOnScrollStopListener(OnScrollStopListener onScrollStopListener) {
		mOnScrollStopListener = onScrollStopListener;

	}

	public interface OnPauseListener {
		public void onPause();
	}

	public interface OnScrollStopListener {
		public void onScrollStop(int direction, int distance);
	}
}
