/*
 * Binds the generic controller to CommentsModel and CommentsValueObject, adding no behaviour of
 * its own beyond the base class.
 */
package qsbk.app.ye.controller;

import android.os.Handler;

import qsbk.app.ye.model.CommentsModel;
import qsbk.app.ye.model.bean.CommentsValueObject;

public class CommentsController extends BaseController<CommentsValueObject, CommentsModel> {

	public CommentsController(Handler handler, int flag, CommentsModel model) {
		super(handler, flag, model);
	}

}
