/*
 * Turns camera NV21 preview frames into fixed-size NV12 frames and records them. Frames either go
 * through a MediaCodec H.264 encoder feeding a MediaMuxer or, when the encoder cannot be used, are
 * written raw to the output file. The order is setOutputFile and optionally setDimension, then
 * prepare, start, any number of encodeVideo calls, and stop: prepare allocates the frame and
 * builds the encoder and muxer, and start picks the path. Conversion uses index maps that are
 * rebuilt only when input size, rotation or mirroring change.
 */
package qsbk.app.ye.videotools.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import qsbk.app.ye.util.LogUtils;

/**
 * 视频录制：把相机的NV21预览帧裁成正方形、旋转、镜像后编码为H.264，写入mp4文件。
 * 原生编码库不在时由系统的MediaCodec和MediaMuxer完成编码；系统编码器不可用时，转换后的帧原样依次写入文件。
 */
public class MediaRecorder {

    private static final String TAG = MediaRecorder.class.getSimpleName();
    private static final String LIBRARY_NAME = "videotools";
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 15;
    private static final int BIT_RATE = 1000000;
    private static final long TIMEOUT_US = 10000;

    /**
     * Null until the first loadLibrary call, then holds the result, so loading is tried at most
     * once per process.
     */
    private static Boolean sLibraryLoaded = null;

    private String mOutputFile;
    private int mWidth = 480;
    private int mHeight = 480;

    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * -1 until the track is added on the encoder's first format change.
     */
    private int mTrackIndex = -1;
    private boolean mMuxerStarted = false;
    private boolean mRecording = false;
    /**
     * Last presentation time queued, in microseconds, so that times stay strictly rising; -1
     * before the first frame.
     */
    private long mLastPtsUs = -1;

    private FileOutputStream mRawOutput;
    /**
     * One NV12 frame: width*height luma bytes plus half that of interleaved chroma, so 480x480
     * gives 345600 bytes.
     */
    private byte[] mFrame;
    /**
     * Index of each output pixel's luma byte in the source NV21 array.
     */
    private int[] mLumaMap;
    /**
     * Index of the V byte of the source chroma pair for each output 2x2 block; its U byte follows.
     */
    private int[] mChromaMap;
    private int mMapKey;

    public static MediaRecorder create() {
        return new MediaRecorder();
    }

    /**
     * 加载原生视频库，成功返回true
     */
    public static synchronized boolean loadLibrary() {
        if (sLibraryLoaded == null) {
            try {
                System.loadLibrary(LIBRARY_NAME);
                sLibraryLoaded = true;
            } catch (Throwable e) {
                LogUtils.e(TAG, "load library " + LIBRARY_NAME + " failed: " + e);
                sLibraryLoaded = false;
            }
        }
        return sLibraryLoaded;
    }

    public void setOutputFile(String path) {
        mOutputFile = path;
    }

    public void setDimension(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public synchronized void prepare() {
        // Allocated before the encoder, so the raw path still has a frame buffer if encoder setup
        // fails.
        mFrame = new byte[mWidth * mHeight * 3 / 2];
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
            // Semi-planar YUV 4:2:0 is the NV12 layout that convertFrame produces.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mMuxer = new MediaMuxer(mOutputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            LogUtils.e(TAG, "prepare failed", e);
            // Any failure drops the encoder and muxer, leaving start to fall back to raw output.
            releaseEncoder();
        }
    }

    public synchronized void start() {
        try {
            if (mEncoder != null) {
                mEncoder.start();
                // The input buffers exist only after start. An encoder whose buffer cannot hold
                // one frame is dropped in favour of raw output.
                if (mEncoder.getInputBuffers()[0].capacity() < mFrame.length) {
                    releaseEncoder();
                }
            }
            if (mEncoder == null && mOutputFile != null) {
                mRawOutput = new FileOutputStream(mOutputFile);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "start failed", e);
            releaseEncoder();
        }
        // False when neither path is open, which makes encodeVideo ignore every frame.
        mRecording = mEncoder != null || mRawOutput != null;
    }

    public void stop() {
        stop(false);
    }

    /**
     * 结束录制并写完文件；discard为true时删除录制的文件
     */
    public synchronized void stop(boolean discard) {
        if (mRecording && mEncoder != null) {
            try {
                // Waits up to 100 ms for a buffer to carry end of stream. Without one, no final
                // drain runs and releaseEncoder finishes the file as it is.
                int index = mEncoder.dequeueInputBuffer(TIMEOUT_US * 10);
                if (index >= 0) {
                    // The end-of-stream time is 1 µs after the last frame, or 0 when no frame was
                    // queued.
                    mEncoder.queueInputBuffer(index, 0, 0, Math.max(mLastPtsUs + 1, 0), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    drainEncoder(true);
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "stop failed", e);
            }
        }
        mRecording = false;
        // Releasing also stops the muxer, which finalizes the mp4.
        releaseEncoder();
        if (discard && mOutputFile != null) {
            new File(mOutputFile).delete();
        }
    }

    /**
     * 编码一帧NV21图像
     *
     * @param data     NV21数据，宽width高height
     * @param pts      显示时间，毫秒
     * @param duration 帧时长，毫秒
     * @param rotate   顺时针旋转角度
     * @param flipV    旋转后是否左右镜像（前置摄像头）
     */
    public synchronized void encodeVideo(byte[] data, long pts, int duration, int width, int height, int rotate, boolean flipV) {
        if (!mRecording || data == null || width <= 0 || height <= 0) {
            return;
        }
        try {
            convertFrame(data, width, height, rotate, flipV);
            if (mRawOutput != null) {
                mRawOutput.write(mFrame);
                return;
            }
            // Waits at most 10 ms. If no input buffer is free, the frame is dropped, but output is
            // still drained.
            int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = mEncoder.getInputBuffers()[index];
                input.clear();
                input.put(mFrame);
                long ptsUs = pts * 1000;
                // Repeated or backward times move 1 µs past the previous one; for example, two
                // frames at 40 ms become 40000 and 40001 µs.
                if (ptsUs <= mLastPtsUs) {
                    ptsUs = mLastPtsUs + 1;
                }
                mLastPtsUs = ptsUs;
                mEncoder.queueInputBuffer(index, 0, mFrame.length, ptsUs, 0);
            }
            drainEncoder(false);
        } catch (Exception e) {
            LogUtils.e(TAG, "encode failed", e);
        }
    }

    /**
     * NV21(width x height)转为NV12(mWidth x mHeight)：旋转后取中间部分并缩放，需要时左右镜像
     */
    private void convertFrame(byte[] data, int width, int height, int rotate, boolean flipV) {
        // Normalizes the rotation to 0..359, so -90 becomes 270.
        rotate = ((rotate % 360) + 360) % 360;
        int key = ((width * 31 + height) * 31 + rotate) * 2 + (flipV ? 1 : 0);
        if (mLumaMap == null || key != mMapKey) {
            buildMaps(width, height, rotate, flipV);
            mMapKey = key;
        }
        int lumaSize = mWidth * mHeight;
        for (int i = 0; i < lumaSize; i++) {
            mFrame[i] = data[mLumaMap[i]];
        }
        for (int i = 0; i < mChromaMap.length; i++) {
            int src = mChromaMap[i];
            // NV21 stores V before U and NV12 stores U first, so each pair is swapped.
            mFrame[lumaSize + i * 2] = data[src + 1]; // U
            mFrame[lumaSize + i * 2 + 1] = data[src]; // V
        }
    }

    private void buildMaps(int width, int height, int rotate, boolean flipV) {
        // At 90 or 270 the rotated image swaps sides, so a 640x480 preview becomes 480x640.
        boolean swap = rotate % 180 != 0;
        int rw = swap ? height : width;
        int rh = swap ? width : height;
        // Takes the largest centered region with the output's aspect ratio. For 480x640 into
        // 480x480, scale is min(1, 1.33) = 1, offsetX 0 and offsetY 80, so the middle 480 rows are
        // kept.
        float scale = Math.min(rw * 1.0f / mWidth, rh * 1.0f / mHeight);
        float offsetX = (rw - mWidth * scale) / 2;
        float offsetY = (rh - mHeight * scale) / 2;

        mLumaMap = new int[mWidth * mHeight];
        mChromaMap = new int[(mWidth / 2) * (mHeight / 2)];
        int[] src = new int[2];
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                int dx = flipV ? mWidth - 1 - x : x;
                mapPoint((int) (offsetX + dx * scale), (int) (offsetY + y * scale), width, height, rotate, src);
                mLumaMap[y * mWidth + x] = src[1] * width + src[0];
                // Chroma is sampled only at even x and y, giving one entry per 2x2 block; the
                // bounds test covers odd output sizes.
                if ((x & 1) == 0 && (y & 1) == 0 && x / 2 < mWidth / 2 && y / 2 < mHeight / 2) {
                    // NV21 chroma starts after width*height luma bytes, with one interleaved row
                    // per two luma rows; the even column offset lands on the pair's V byte.
                    mChromaMap[(y / 2) * (mWidth / 2) + x / 2] = width * height + (src[1] / 2) * width + (src[0] / 2) * 2;
                }
            }
        }
    }

    /**
     * 旋转后图像上的点(rx, ry)对应原图上的点
     */
    private static void mapPoint(int rx, int ry, int width, int height, int rotate, int[] out) {
        int sx;
        int sy;
        // At 90 the rotated top-left (0,0) comes from the source's bottom-left (0, height-1),
        // which matches a clockwise turn.
        switch (rotate) {
            case 90:
                sx = ry;
                sy = height - 1 - rx;
                break;
            case 180:
                sx = width - 1 - rx;
                sy = height - 1 - ry;
                break;
            case 270:
                sx = width - 1 - ry;
                sy = rx;
                break;
            default:
                sx = rx;
                sy = ry;
                break;
        }
        // Clamped so that rounding in the scaled coordinates never reads outside the source.
        out[0] = Math.max(0, Math.min(width - 1, sx));
        out[1] = Math.max(0, Math.min(height - 1, sy));
    }

    private void drainEncoder(boolean endOfStream) {
        int tries = 0;
        while (true) {
            // While recording, output is polled without waiting; at end of stream each poll waits
            // 10 ms.
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // 结束时最多等待约1秒的剩余输出
                if (!endOfStream || ++tries > 100) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer can start only once the encoder reports its output format, which
                // carries the codec config; later changes are ignored.
                if (!mMuxerStarted) {
                    mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                    mMuxer.start();
                    mMuxerStarted = true;
                }
            } else if (index >= 0) {
                ByteBuffer output = mEncoder.getOutputBuffers()[index];
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // 编码参数已在输出格式中交给muxer
                    mBufferInfo.size = 0;
                }
                // Samples that arrive before the muxer starts are released unwritten.
                if (mBufferInfo.size > 0 && mMuxerStarted) {
                    output.position(mBufferInfo.offset);
                    output.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, output, mBufferInfo);
                }
                // Every dequeued buffer is given back, written or not, or the encoder would run
                // out of output buffers.
                mEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    private void releaseEncoder() {
        if (mRawOutput != null) {
            try {
                mRawOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mRawOutput = null;
        }
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (Exception e) {
                // 未启动
            }
            mEncoder.release();
            mEncoder = null;
        }
        if (mMuxer != null) {
            try {
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "muxer stop failed", e);
            }
            mMuxer.release();
            mMuxer = null;
        }
        // Cleared so the muxer built by the next prepare adds its own track.
        mMuxerStarted = false;
    }
}
