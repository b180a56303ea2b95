package qsbk.app.ye.network.download;

/**
 * Receives FileDownload callbacks; onProgress gets totalLength -1 when the size is unknown.
 */
public interface IDownloadListener {

    void onSuccess(String fileUrl);

    void onFailed(String fileUrl, String msg);

    void onProgress(String fileUrl, int currentLength, int totalLength);

}
