/*
 * Binds the generic controller to CommentModel and CommentValueObject, adding no behaviour of its
 * own beyond the base class.
 */
package qsbk.app.ye.controller;

import android.os.Handler;

import qsbk.app.ye.model.CommentModel;
import qsbk.app.ye.model.bean.CommentValueObject;

public class CommentController extends BaseController<CommentValueObject, CommentModel> {

	public CommentController(Handler handler, int flag, CommentModel model) {
		super(handler, flag, model);
	}

}
