/*
 * Checks for an app update by sending the app's version code from DeviceUtils in a GET request,
 * built anew each time dealData runs. The reply is parsed into an update value object.
 */
package qsbk.app.ye.model;

import qsbk.app.ye.model.bean.UpdateValueObject;
import qsbk.app.ye.network.UpdateReqAction;
import qsbk.app.ye.util.DeviceUtils;

public class UpdateModel extends BaseModel<UpdateValueObject> {

    public UpdateModel() {
        super(new UpdateValueObject());
    }

    @Override
    public void dealData() {
        UpdateReqAction reqAction = new UpdateReqAction(
                "http://api.example/api/v1/version",
                DeviceUtils.getAPPVersionCode());
        reqAction.setAsGetMethod();
        dealFromNet(reqAction);
    }
}
