/*
 * HttpDownLoadWriter.work sends the bytes between these positions, then advances mReadIndex.
 */
package qsbk.app.ye.network.localproxy;

public class HttpRingIndexInfo {
    long  mReadIndex;
    long  mWriteIndex;
}
