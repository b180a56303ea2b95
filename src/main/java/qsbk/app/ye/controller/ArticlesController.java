/*
 * Binds the generic controller to ArticlesModel and ArticlesValueObject, adding no behaviour of
 * its own beyond the base class.
 */
package qsbk.app.ye.controller;

import android.os.Handler;

import qsbk.app.ye.model.ArticlesModel;
import qsbk.app.ye.model.bean.ArticlesValueObject;

public class ArticlesController extends BaseController<ArticlesValueObject, ArticlesModel> {

	public ArticlesController(Handler handler, int flag, ArticlesModel model) {
		super(handler, flag, model);
	}

}
