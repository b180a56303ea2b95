/*
 * Binds the generic controller to VideoLikeModel with plain BaseValueObject results, adding no
 * behaviour of its own beyond the base class.
 */
package qsbk.app.ye.controller;

import android.os.Handler;

import qsbk.app.ye.model.BaseValueObject;
import qsbk.app.ye.model.VideoLikeModel;

public class VideoLikeController extends BaseController<BaseValueObject, VideoLikeModel> {

    public VideoLikeController(Handler handler, int flag, VideoLikeModel model) {
        super(handler, flag, model);
    }

}
