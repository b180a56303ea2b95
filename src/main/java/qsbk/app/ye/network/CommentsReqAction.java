/*
 * Request action for one page of comments; buildRequestParams sends the id given at construction
 * as last_id.
 */
package qsbk.app.ye.network;

import java.util.HashMap;
import java.util.Map;

/**
 * 评论列表请求，按上一页最后一条评论的id分页，0为第一页
 */
public class CommentsReqAction extends BaseReqAction {

    private long mLastCommentId;

    public CommentsReqAction(String url, long lastCommentId) {
        super(url);
        mLastCommentId = lastCommentId;
    }

    @Override
    public Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        // Sent as decimal text; the id cannot be changed after construction, so each page needs a
        // new action.
        params.put("last_id", Long.toString(mLastCommentId));
        return params;
    }
}
