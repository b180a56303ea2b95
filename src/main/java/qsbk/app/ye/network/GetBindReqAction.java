/*
 * GET request to the bind endpoint with no business parameters, so the query carries only the
 * default parameters and signature.
 */
package qsbk.app.ye.network;

import java.util.HashMap;
import java.util.Map;

public class GetBindReqAction extends BaseReqAction {

    public GetBindReqAction() {
        super("http://app-api.example/api/v1/user/bind");
        // GET is already the base default; this call keeps it explicit.
        setAsGetMethod();
    }

    @Override
    public Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        return params;
    }
}
