/*
 * Posts a comment on the item whose id is given to the constructor. setParams stores the text,
 * reply id and reference id. dealData builds a new POST request from these values on each call, so
 * values set after a call only apply to the next one.
 */
package qsbk.app.ye.model;

import qsbk.app.ye.model.bean.CommentValueObject;
import qsbk.app.ye.network.CommentReqAction;

public class CommentModel extends BaseModel<CommentValueObject> {

    private String mContent;
    private long mReplayId;
    private long mRefId;
    private long mVideoId;

    public CommentModel(long videoId) {
        super(new CommentValueObject());
        mVideoId = videoId;
    }

    public void setParams(String content, long replyId, long refId) {
        mContent = content;
        mReplayId = replyId;
        mRefId = refId;

    }

    @Override
    public void dealData() {
        String url = String.format("http://api.example/api/v1/pic/%1$s/comment/add", mVideoId);
        CommentReqAction reqAction = new CommentReqAction(url, mContent,
                mReplayId, mRefId);
        reqAction.setAsPostMethod();
        dealFromNet(reqAction);
    }

}
