/*
 * Creates a channel with a POST request to a fixed endpoint. setParams must be called before
 * dealData so the request carries the url, name and special text. The same request object is
 * reused on every call.
 */
package qsbk.app.ye.model;

import qsbk.app.ye.model.bean.ChannelCreateValueObject;
import qsbk.app.ye.network.ChannelCreateReqAction;

public class ChannelCreateModel extends BaseModel<ChannelCreateValueObject> {
    private ChannelCreateReqAction mReqAction;

    public ChannelCreateModel() {
        super(new ChannelCreateValueObject());
        mReqAction = new ChannelCreateReqAction(
                "http://api.example/api/v1/tag/add");
        mReqAction.setAsPostMethod();

    }

    public void setParams(String url, String name, String specialText) {
        mReqAction.setParams(url, name, specialText);

    }

    @Override
    public void dealData() {
        dealFromNet(mReqAction);
    }

}
