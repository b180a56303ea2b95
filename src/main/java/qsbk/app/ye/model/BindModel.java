/*
 * Sends a request built by the caller and reports the parsed bind result. Its network-success
 * override only calls the base class, which adds nothing.
 */
package qsbk.app.ye.model;

import qsbk.app.ye.model.bean.BindValueObject;
import qsbk.app.ye.network.BaseReqAction;

public class BindModel extends BaseModel<BindValueObject> {

    private BaseReqAction reqAction;

    public BindModel(BaseReqAction req) {
        super(new BindValueObject());
        reqAction = req;
    }

    @Override
    public void dealData() {
        dealFromNet(reqAction);

    }

    @Override
    public void doAfterNetSuccess(BindValueObject value) {
        super.doAfterNetSuccess(value);
    }
}
