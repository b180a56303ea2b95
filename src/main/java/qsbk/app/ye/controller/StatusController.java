/*
 * Binds the generic controller to StatusModel with plain BaseValueObject results, adding a
 * constructor that needs no flag.
 */
package qsbk.app.ye.controller;

import android.os.Handler;

import qsbk.app.ye.model.BaseValueObject;
import qsbk.app.ye.model.StatusModel;

public class StatusController extends BaseController<BaseValueObject, StatusModel> {

    public StatusController(Handler handler, StatusModel model) {
        // A flag of 0 means the Handler sees arg1 equal to 0 for this controller's messages.
        this(handler, 0, model);
    }

    public StatusController(Handler handler, int flag, StatusModel model) {
        super(handler, flag, model);
    }

}
