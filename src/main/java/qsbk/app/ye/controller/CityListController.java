/*
 * Binds the generic controller to CityListModel and CityListValueObject, adding no behaviour of
 * its own beyond the base class.
 */
package qsbk.app.ye.controller;

import android.os.Handler;

import qsbk.app.ye.model.CityListModel;
import qsbk.app.ye.model.bean.CityListValueObject;

public class CityListController extends BaseController<CityListValueObject, CityListModel> {

	public CityListController(Handler handler, int flag, CityListModel model) {
		super(handler, flag, model);
	}

}
