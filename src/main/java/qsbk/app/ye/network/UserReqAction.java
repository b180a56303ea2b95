/*
 * Calls the given uri with an empty parameter map, so any id must already be in the uri, as with
 * the USER_INFO template.
 */
package qsbk.app.ye.network;

import java.util.HashMap;
import java.util.Map;

public class UserReqAction extends BaseReqAction {

    public UserReqAction(String uri) {
        super(uri);
    }

    @Override
    public Map<String, String> buildRequestParams() {
        Map<String, String> map = new HashMap<>();
        return map;
    }
}
