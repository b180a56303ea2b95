package qsbk.app.ye.controller;

import android.os.Handler;

import qsbk.app.ye.model.UpdateModel;
import qsbk.app.ye.model.bean.UpdateValueObject;

/**
 * <p>
 * ClassName UpdateController
 * <p>
 */
public class UpdateController extends BaseController<UpdateValueObject, UpdateModel> {

    /**
     * 构造函数
     * @param handler
     * @param flag
     * @param model
     */
    public UpdateController(Handler handler, int flag, UpdateModel model) {
        // Registers with UpdateModel through BaseController; results reach the handler with flag
        // in arg1.
        super(handler, flag, model);
    }

}
