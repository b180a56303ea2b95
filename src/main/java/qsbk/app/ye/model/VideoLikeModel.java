/*
 * Posts a like or unlike request for one video id, and each success flips the stored flag.
 */
package qsbk.app.ye.model;

import qsbk.app.ye.network.VideoLikeReqAction;

public class VideoLikeModel extends BaseModel<BaseValueObject> {

    private long mVideoId;
    private boolean mIsLike;

    public VideoLikeModel(long videoId, boolean isLike) {
        super(null);
        this.mVideoId = videoId;
        this.mIsLike = isLike;
    }

    @Override
    public void dealData() {
        String url;
        // The flag picks the path: true posts to like and false posts to unlike. After a success
        // the flag flips, so a repeat call on the same instance sends the other request.
        if (mIsLike) {
            url = String.format("http://api.example/api/v1/pic/%1$s/like", mVideoId);
        } else {
            url = String.format("http://api.example/api/v1/pic/%1$s/unlike", mVideoId);
        }
        VideoLikeReqAction reqAction = new VideoLikeReqAction(url);
        reqAction.setAsPostMethod();
        dealFromNet(reqAction);
    }

    @Override
    public void doAfterNetSuccess(BaseValueObject data) {
        mIsLike = !mIsLike;
    }

}
