/*
 * Binds the generic controller to MessagesModel and MessagesValueObject, so its results reach the
 * Handler as base-class messages, with no behaviour added.
 */
package qsbk.app.ye.controller;

import android.os.Handler;

import qsbk.app.ye.model.MessagesModel;
import qsbk.app.ye.model.bean.MessagesValueObject;

public class MessagesController extends BaseController<MessagesValueObject, MessagesModel> {

    public MessagesController(Handler handler, int flag, MessagesModel model) {
        super(handler, flag, model);
    }

}
