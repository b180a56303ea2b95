/*
 * Receives bytes delivered and expected total, which HttpGetProxy passes as -1 or 0 when unknown.
 */
package qsbk.app.ye.network.localproxy;

/**
 * 缓存进度更新
 */
public interface IProgressListener {
	public void onProgressUpdate(int currentLength, int totalLength);
}
