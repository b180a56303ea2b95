/*
 * Sends the version code given at construction as the single version_code parameter, as a decimal
 * string, to the caller's uri.
 */
package qsbk.app.ye.network;

import java.util.HashMap;
import java.util.Map;

public class UpdateReqAction extends BaseReqAction {

    private int ver;

    public UpdateReqAction(String uri, int versionCode) {
        super(uri);
        ver = versionCode;
    }

    @Override
    public Map<String, String> buildRequestParams() {
        Map<String, String> map = new HashMap<>();
        map.put("version_code", "" + ver);
        return map;
    }
}
