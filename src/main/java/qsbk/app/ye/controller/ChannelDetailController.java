/*
 * Binds the generic controller to ChannelDetailModel and ChannelDetailValueObject, so its results
 * reach the Handler as base-class messages, with no behaviour added.
 */
package qsbk.app.ye.controller;

import android.os.Handler;

import qsbk.app.ye.model.ChannelDetailModel;
import qsbk.app.ye.model.bean.ChannelDetailValueObject;

public class ChannelDetailController extends BaseController<ChannelDetailValueObject, ChannelDetailModel> {

	public ChannelDetailController(Handler handler, int flag, ChannelDetailModel model) {
		super(handler, flag, model);
	}

}
