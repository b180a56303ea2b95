/*
 * Binds the generic controller to ChannelCreateModel and ChannelCreateValueObject, adding no
 * behaviour of its own beyond the base class.
 */
package qsbk.app.ye.controller;

import android.os.Handler;

import qsbk.app.ye.model.ChannelCreateModel;
import qsbk.app.ye.model.bean.ChannelCreateValueObject;

/**
 * <p>
 * ClassName ChannelCreateController
 * 
 */
public class ChannelCreateController extends BaseController<ChannelCreateValueObject, ChannelCreateModel> {

    /**
     * 构造函数
     *
     * @param handler
     * @param flag
     * @param model
     */
    public ChannelCreateController(Handler handler, int flag, ChannelCreateModel model) {
        // The base constructor registers this controller as the model's listener.
        super(handler, flag, model);
    }
}
