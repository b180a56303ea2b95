package qsbk.app.ye.network;

/**
 * Adds no parameters of its own; the video id goes in the uri, as in LIKE.
 */
public class VideoLikeReqAction extends BaseReqAction {

    public VideoLikeReqAction(String uri) {
        super(uri);
    }
}
