package qsbk.app.ye.model;

/**
 * Receives a model's outcome. BaseModel calls only the success and failure methods.
 */
public interface IModelListener<V extends BaseValueObject> {

    /**
     * 加载成功的回调
     *
     * @param value 解析结果
     */
    public void onModelSuccessed(V value);

    /**
     * 加载失败的回调
     *
     * @param errorcode 错误码
     * @param errmsg    错误信息
     */
    public void onModelFailed(int errorcode, String errmsg);

    /**
     * 文件传输的进度
     *
     * @param progress
     * @param totalProgress
     */
    public void onProgressUpdated(long progress, long totalProgress);

}
