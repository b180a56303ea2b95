package qsbk.app.ye.network;

public interface IReqActionListener {

    /**
     * 请求成功回调函数
     *
     * @param response
     */
    public void onSuccessInNet(String response);

    /**
     * 请求失败回调函数
     *
     * @param status
     * @param errorString
     */
    public void onFailInNet(int status, String errorString);

    /**
     * 请求进度更新回调函数
     *
     * @param downloadSize
     * @param totalSize
     */
    public void onProgressUpdateInNet(long downloadSize, long totalSize);
}
