/*
 * Binds the generic controller to SearchChannelModel, delivering results as the same
 * ChannelValueObject type that ChannelController delivers, with no behaviour added.
 */
package qsbk.app.ye.controller;

import android.os.Handler;

import qsbk.app.ye.model.SearchChannelModel;
import qsbk.app.ye.model.bean.ChannelValueObject;

public class SearchChannelController extends BaseController<ChannelValueObject, SearchChannelModel> {

    public SearchChannelController(Handler handler, int flag, SearchChannelModel model) {
        super(handler, flag, model);
    }

}
