/*
 * Binds the generic controller to UserListModel and UserListValueObject, so its results reach the
 * Handler as base-class messages, with no behaviour added.
 */
package qsbk.app.ye.controller;

import android.os.Handler;

import qsbk.app.ye.model.UserListModel;
import qsbk.app.ye.model.bean.UserListValueObject;

public class UserListController extends BaseController<UserListValueObject, UserListModel> {

    public UserListController(Handler handler, int flag, UserListModel model) {
        super(handler, flag, model);
    }

}
