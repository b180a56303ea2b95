/*
 * Binds the generic controller to ChannelModel and ChannelValueObject, adding no behaviour of its
 * own beyond the base class.
 */
package qsbk.app.ye.controller;

import android.os.Handler;

import qsbk.app.ye.model.ChannelModel;
import qsbk.app.ye.model.bean.ChannelValueObject;

public class ChannelController extends BaseController<ChannelValueObject, ChannelModel> {

	public ChannelController(Handler handler, int flag, ChannelModel model) {
		super(handler, flag, model);
	}

}
