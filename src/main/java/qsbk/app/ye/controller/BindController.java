/*
 * Binds the generic controller to BindModel and BindValueObject, adding no behaviour of its own
 * beyond the base class.
 */
package qsbk.app.ye.controller;

import android.os.Handler;

import qsbk.app.ye.model.BindModel;
import qsbk.app.ye.model.bean.BindValueObject;

public class BindController extends BaseController<BindValueObject, BindModel> {

	public BindController(Handler handler, int flag, BindModel model) {
		super(handler, flag, model);
	}

}
