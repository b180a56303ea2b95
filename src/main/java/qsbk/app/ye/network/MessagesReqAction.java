/*
 * Request action for one page of the message list; setParam picks the page before the request is
 * built, and without it page 1 is asked for.
 */
package qsbk.app.ye.network;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息列表请求，页号从1开始
 */
public class MessagesReqAction extends BaseReqAction {

    private int mPage = 1;

    public MessagesReqAction(String url) {
        super(url);
    }

    public void setParam(int page) {
        mPage = page;
    }

    @Override
    public Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", Integer.toString(mPage));
        return params;
    }
}
