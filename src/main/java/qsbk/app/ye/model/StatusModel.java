/*
 * Sends one reused request to a URI given by the caller, with optional parameters, and parses the
 * reply into the base value object holding token and key. Parameters and the GET or POST method
 * can be changed before dealData, and a network success adds no extra processing.
 */
package qsbk.app.ye.model;

import android.util.Pair;

import java.util.Map;

import qsbk.app.ye.network.StatusReqAction;

public class StatusModel extends BaseModel<BaseValueObject> {

    private StatusReqAction reqAction;

    public StatusModel(String uri) {
        this(uri, null);
    }

    public StatusModel(String uri, Map<String, String> params) {
        super(new BaseValueObject());
        reqAction = new StatusReqAction(uri);
        reqAction.setParams(params);
    }


    public void setParams(Pair<String, String> params) {
        reqAction.setParams(params);
    }

    public void setParams(Map<String, String> params) {
        reqAction.setParams(params);
    }

    @Override
    public void dealData() {
        dealFromNet(reqAction);
    }

    @Override
    public void doAfterNetSuccess(BaseValueObject value) {

    }

    public void setReqAsGet() {
        reqAction.setAsGetMethod();
    }

    public void setReqAsPost() {
        reqAction.setAsPostMethod();
    }
}
