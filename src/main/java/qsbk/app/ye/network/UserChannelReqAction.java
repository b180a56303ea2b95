/*
 * Requests a user's subscribed channel list from USER_CHANNEL with user_id and a last_id cursor.
 * Callers set the user, then advance the cursor with setLastId; the default cursor of 0 marks the
 * first page.
 */
package qsbk.app.ye.network;

import java.util.HashMap;
import java.util.Map;

public class UserChannelReqAction extends BaseReqAction {

    private long last_id = 0l;
    private long user_id;

    public UserChannelReqAction() {
        super(UrlConstants.USER_CHANNEL);
    }

    @Override
    public Map<String, String> buildRequestParams() {
        Map<String, String> map = new HashMap<String, String>();
        // If setUserId was never called, user_id is 0 and that 0 is sent.
        map.put("user_id", Long.toString(user_id));
        map.put("last_id", Long.toString(last_id));

        return map;
    }

    public void setUserId(long userId) {
        this.user_id = userId;
    }

    public void setLastId(long lastId) {
        this.last_id = lastId;
    }

    public long getLastId() {
        return last_id;
    }

    public boolean isFirstPage() {
        return last_id == 0l;
    }
}
