/*
 * Fetches user data: the request action passed in is kept and handed to dealFromNet on each
 * dealData call, filling a new UserValueObject.
 */
package qsbk.app.ye.model;

import qsbk.app.ye.model.bean.UserValueObject;
import qsbk.app.ye.network.BaseReqAction;

public class UserModel extends BaseModel<UserValueObject> {

	private BaseReqAction reqAction;

	public UserModel(BaseReqAction req) {
		super(new UserValueObject());
		reqAction = req;
	}

	@Override
	public void dealData() {
		dealFromNet(reqAction);
	}

	@Override
	public void doAfterNetSuccess(UserValueObject data) {
		super.doAfterNetSuccess(data);
	}

}
