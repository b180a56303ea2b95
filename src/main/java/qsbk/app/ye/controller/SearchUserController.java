/*
 * Binds the generic controller to SearchUserModel, delivering results as the same
 * UserListValueObject type that UserListController delivers, with no behaviour added.
 */
package qsbk.app.ye.controller;

import android.os.Handler;

import qsbk.app.ye.model.SearchUserModel;
import qsbk.app.ye.model.bean.UserListValueObject;

public class SearchUserController extends BaseController<UserListValueObject, SearchUserModel> {

	public SearchUserController(Handler handler, int flag, SearchUserModel model) {
		super(handler, flag, model);
	}

}
