/*
 * Captures mono 16-bit PCM audio from the microphone and hands each chunk to a callback on a
 * background thread. The static factory picks the highest of four sample rates the device accepts
 * and builds the recorder. start() begins capture and launches the reader thread, and stop() ends
 * the loop, waits for the thread and releases the AudioRecord.
 */
package qsbk.app.ye.videotools.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioRecorder {

	private AudioRecord mRecorder = null;
	private volatile boolean mIsRecording = false;
	private int mSampleRate = 44100;
	private int mChannels = 1;
	private int mBufferSize = 0;
	private AudioBufferCallBack mDataCallBack = null;
	private Thread mRecordThread = null;

	/**
	 * Tries 44100, 32000, 22050, then 16000 Hz, and keeps the first rate whose minimum buffer size
	 * is positive. It returns null when none qualifies.
	 */
	static public AudioRecorder createAudioRecorder(
			AudioBufferCallBack callback) {
		int m_buffer_size = AudioRecord.getMinBufferSize(44100,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (m_buffer_size > 0)
			return new AudioRecorder(callback, 44100, 1, m_buffer_size);
		m_buffer_size = AudioRecord.getMinBufferSize(32000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (m_buffer_size > 0)
			return new AudioRecorder(callback, 32000, 1, m_buffer_size);
		m_buffer_size = AudioRecord.getMinBufferSize(22050,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (m_buffer_size > 0)
			return new AudioRecorder(callback, 22050, 1, m_buffer_size);
		m_buffer_size = AudioRecord.getMinBufferSize(16000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (m_buffer_size > 0)
			return new AudioRecorder(callback, 16000, 1, m_buffer_size);

		return null;
	}

	private AudioRecorder(AudioBufferCallBack callback, int samplerate,
			int channels, int minbuffersize) {
		mDataCallBack = callback;
		mSampleRate = samplerate;
		mChannels = channels;
		// Doubles the minimum and rounds it up to a multiple of 2048. For example, a minimum of
		// 3528 becomes 7056, which rounds up to 8192.
		mBufferSize = minbuffersize * 2;

		// round the buffer size up to a multiple of 2048 bytes
		if (mBufferSize % 2048 != 0) {
			mBufferSize = (mBufferSize / 2048 + 1) * 2048;
		}

		mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, samplerate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				mBufferSize);

		// A Thread can be started only once, so each instance supports a single start.
		mRecordThread = new Thread(new AudioRecordThread());

	}

	public int getSampleRate() {
		return mSampleRate;
	}

	public int getChannels() {
		return mChannels;
	}

	public void start() {
		mRecorder.startRecording();
		// The flag is set before the thread starts so the read loop does not exit at once.
		mIsRecording = true;
		mRecordThread.start();

	}

	public void stop() {
		if (mRecorder != null) {
			// Clearing the flag first lets the loop end, and joining before release keeps reads
			// off a released recorder.
			mIsRecording = false;
			mRecorder.stop();
			try {
				mRecordThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mRecorder.release();
			mRecorder = null;
		}

	}

	class AudioRecordThread implements Runnable {

		@Override
		public void run() {
			// One buffer is reused for every read, so the callback must use the data before it
			// returns.
			byte[] buffer = new byte[mBufferSize];
			while (mIsRecording) {
				int readsize = mRecorder.read(buffer, 0, mBufferSize);
				if (readsize > 0 && mDataCallBack != null) {
					mDataCallBack.hasData(buffer, readsize);
				}
			}
		}

	}

	public interface AudioBufferCallBack {
		public void hasData(byte[] data, int length);
	}

}
