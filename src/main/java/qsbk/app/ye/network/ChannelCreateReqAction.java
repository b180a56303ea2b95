/*
 * Request for creating a channel. It stays on the base GET method, and setParams must run before
 * sending, or buildRequestParams returns null and only the default parameters go out.
 */
package qsbk.app.ye.network;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.ye.util.PreferenceUtils;

public class ChannelCreateReqAction extends BaseReqAction {

    /**
     * For a GET, HttpTask adds its default parameters and "sig" straight into this map, so after a
     * send it holds them too. They are overwritten on the next send.
     */
    private HashMap<String, String> mParams;

    public ChannelCreateReqAction(String url) {
        super(url);
    }

    /**
     * Each call builds a new map, dropping any earlier values. The creator id comes from the
     * stored user id at call time.
     */
    public void setParams(String coverUrl, String name, String description) {
        mParams = new HashMap<String, String>();
        mParams.put("name", name);
        mParams.put("description", description);
        mParams.put("pic_url", coverUrl);
        mParams.put("creator_id", "" + PreferenceUtils.instance().getUserId());
    }

    @Override
    public Map<String, String> buildRequestParams() {
        return mParams;
    }

}
