/*
 * Pages through notices with one reused GET request, starting at page 1; refresh sets the page
 * back to 1.
 */
package qsbk.app.ye.model;

import qsbk.app.ye.model.bean.MessagesValueObject;
import qsbk.app.ye.network.MessagesReqAction;

public class MessagesModel extends BaseModel<MessagesValueObject> {
    private int page = 1;
    private MessagesReqAction mReqAction;

    public MessagesModel() {
        super(new MessagesValueObject());
        mReqAction = new MessagesReqAction("http://api.example/api/v1/notice/get_list");
    }

    public void refresh() {
        page = 1;
    }

    @Override
    public void dealData() {
        mReqAction.setParam(page);
        mReqAction.setAsGetMethod();
        dealFromNet(mReqAction);

    }

    @Override
    public void doAfterNetSuccess(MessagesValueObject value) {
        if (value.messagesResponse != null) {
            // The next page is the page the server reports plus one; for example, a response for
            // page 3 sets the page to 4. A response without the messages block keeps the current
            // page.
            page = value.messagesResponse.page + 1;
        }

    }

}
