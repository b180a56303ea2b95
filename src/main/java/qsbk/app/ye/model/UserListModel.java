/*
 * Fetches a user list with a request supplied by the caller and parses it into a user-list value
 * object. Its success override adds nothing to the base behaviour.
 */
package qsbk.app.ye.model;

import qsbk.app.ye.model.bean.UserListValueObject;
import qsbk.app.ye.network.BaseReqAction;

public class UserListModel extends BaseModel<UserListValueObject> {

    private BaseReqAction reqAction;

    public UserListModel(BaseReqAction req) {
        super(new UserListValueObject());
        reqAction = req;
    }

    @Override
    public void dealData() {
        dealFromNet(reqAction);

    }

    @Override
    public void doAfterNetSuccess(UserListValueObject value) {

        super.doAfterNetSuccess(value);

    }
}
