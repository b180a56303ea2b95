/*
 * Fetches the city list with one request built in the constructor. No request method is set here,
 * and a network success adds no extra processing.
 */
package qsbk.app.ye.model;

import qsbk.app.ye.model.bean.CityListValueObject;
import qsbk.app.ye.network.BaseReqAction;

public class CityListModel extends BaseModel<CityListValueObject> {

    private BaseReqAction reqAction;

    public CityListModel() {
        super(new CityListValueObject());
        reqAction = new BaseReqAction("http://api.example/api/v1/init/citylist");

    }

    @Override
    public void dealData() {
        dealFromNet(reqAction);
    }

    @Override
    public void doAfterNetSuccess(CityListValueObject value) {
    }
}
