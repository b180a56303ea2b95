/*
 * Binds the generic controller to LocalFavoriteModel, delivering results as the same
 * ArticlesValueObject type that ArticlesController delivers, with no behaviour added.
 */
package qsbk.app.ye.controller;

import android.os.Handler;

import qsbk.app.ye.model.LocalFavoriteModel;
import qsbk.app.ye.model.bean.ArticlesValueObject;

public class LocalFavoriteController extends BaseController<ArticlesValueObject, LocalFavoriteModel> {

	public LocalFavoriteController(Handler handler, int flag, LocalFavoriteModel model) {
		super(handler, flag, model);
	}

}
