package qsbk.app.ye.controller;

import android.os.Handler;

import qsbk.app.ye.model.JumpValidationModel;
import qsbk.app.ye.model.bean.ValidationValueObject;

/**
 * <p>
 * ClassName JumpValidationController
 * <p>
 */
public class JumpValidationController extends BaseController<ValidationValueObject, JumpValidationModel> {

    /**
     * 构造函数
     *
     * @param handler
     * @param flag
     * @param model
     */
    public JumpValidationController(Handler handler, int flag, JumpValidationModel model) {
        // Delivers ValidationValueObject results from JumpValidationModel to the handler, tagged
        // with flag in arg1.
        super(handler, flag, model);
    }
}
