/*
 * Contract a controller drives: start with its handler, work on each tick with the shared index,
 * seek on new ranges, then stop.
 */
package qsbk.app.ye.network.localproxy;

import android.os.Handler;

import qsbk.app.ye.network.localproxy.HttpProxyServer.HttpGetRequest;

public abstract class HttpDownLoadTask{
	public abstract void work(HttpRingIndexInfo index);
	
	public abstract void seek(HttpGetRequest request) throws Exception;
	
	public abstract void start(Handler handler);

	public abstract void stop();
}
