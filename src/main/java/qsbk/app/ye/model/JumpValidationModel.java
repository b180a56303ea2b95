/*
 * Fetches statistics for the given id with a GET request built anew on each call to dealData, and
 * parses the result into a validation value object.
 */
package qsbk.app.ye.model;

import qsbk.app.ye.model.bean.ValidationValueObject;
import qsbk.app.ye.network.JumpValidationReqAction;

public class JumpValidationModel extends BaseModel<ValidationValueObject> {
    private long id;

    public JumpValidationModel(long id) {
        super(new ValidationValueObject());
        this.id = id;
    }

    @Override
    public void dealData() {
        JumpValidationReqAction reqAction = new JumpValidationReqAction(
                "http://api.example/api/v1/pic/mystatistics", id);
        reqAction.setAsGetMethod();
        dealFromNet(reqAction);
    }

}
