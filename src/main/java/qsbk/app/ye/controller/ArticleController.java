/*
 * Binds the generic controller to ArticleModel and ArticleValueObject, adding no behaviour of its
 * own beyond the base class.
 */
package qsbk.app.ye.controller;

import android.os.Handler;

import qsbk.app.ye.model.ArticleModel;
import qsbk.app.ye.model.bean.ArticleValueObject;

public class ArticleController extends BaseController<ArticleValueObject, ArticleModel> {

	public ArticleController(Handler handler, int flag, ArticleModel model) {
		super(handler, flag, model);
	}

}
