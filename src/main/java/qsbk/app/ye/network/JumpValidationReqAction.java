/*
 * Request action about one video's play count, sending the id given at construction as pic_id in
 * decimal.
 */
package qsbk.app.ye.network;

import java.util.HashMap;
import java.util.Map;

/**
 * 视频播放次数校验请求，返回当前播放数及跳动速度
 */
public class JumpValidationReqAction extends BaseReqAction {

    private long mId;

    public JumpValidationReqAction(String url, long id) {
        super(url);
        mId = id;
    }

    @Override
    public Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("pic_id", Long.toString(mId));
        return params;
    }
}
