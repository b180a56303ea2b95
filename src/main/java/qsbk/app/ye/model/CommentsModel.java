/*
 * Pages through one item's comments with GET requests. It uses the id of the last comment received
 * as the cursor, starting at 0, and builds a fresh request from that cursor on each call.
 */
package qsbk.app.ye.model;

import java.util.List;

import qsbk.app.ye.model.bean.Comment;
import qsbk.app.ye.model.bean.CommentsValueObject;
import qsbk.app.ye.network.CommentsReqAction;

public class CommentsModel extends BaseModel<CommentsValueObject> {

    private long mLastCommentId = 0;
    private long mVideoId;

    public CommentsModel(long videoId) {
        super(new CommentsValueObject());
        mVideoId = videoId;

    }

    @Override
    public void dealData() {
        String url = String.format("http://api.example/api/v1/pic/%1$s/comment/list", mVideoId);
        CommentsReqAction reqAction = new CommentsReqAction(url, mLastCommentId);
        reqAction.setAsGetMethod();
        dealFromNet(reqAction);
    }

    @Override
    public void doAfterNetSuccess(CommentsValueObject value) {
        List<Comment> list = value.comments.comments;
        // An empty page leaves the cursor unchanged, so the next call repeats the same request.
        if (list != null && list.size() > 0) {
            mLastCommentId = list.get(list.size() - 1).id;

        }

    }

}
