/*
 * Binds the generic controller to UserModel and UserValueObject, adding no behaviour of its own
 * beyond the base class.
 */
package qsbk.app.ye.controller;

import android.os.Handler;

import qsbk.app.ye.model.UserModel;
import qsbk.app.ye.model.bean.UserValueObject;

public class UserController extends BaseController<UserValueObject, UserModel> {

    public UserController(Handler handler, int flag, UserModel model) {
        super(handler, flag, model);
    }

}
