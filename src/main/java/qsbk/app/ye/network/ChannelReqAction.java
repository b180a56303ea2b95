/*
 * GET request for a channel list at a fixed endpoint. It carries paging state (last, page and
 * count) and a 0/1 banner flag. The caller moves pages with setPage or setPageAutoIncrement, and
 * those values are read each time the parameters are built.
 */
package qsbk.app.ye.network;

import java.util.HashMap;
import java.util.Map;

public class ChannelReqAction extends BaseReqAction {

    private long last = 0;
    private int banner_flag = 0;
    private int page = 0;
    /**
     * Page size sent on each request; no setter changes it.
     */
    private int count = 20;

    public ChannelReqAction() {
        super("http://app-api.example/api/v1/tag/get");
    }

    @Override
    public Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("last", Long.toString(last));
        params.put("banner_flag", Integer.toString(banner_flag));
        params.put("page", Integer.toString(page));
        params.put("count", Integer.toString(count));
        return params;
    }

    public void setLast(long last) {
        this.last = last;
    }

    /**
     * Sets banner_flag to 1, asking for banners with the list; setNoBanncer puts it back to 0.
     */
    public void setLoadBanncer() {
        banner_flag = 1;
    }

    public void setNoBanncer() {
        banner_flag = 0;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Moves to the next page in place. For example, page 1 becomes 2, and the next
     * buildRequestParams sends "2".
     */
    public void setPageAutoIncrement() {
        page++;
    }

    public int getPage() {
        return page;
    }

    /**
     * True only when page is exactly 1, so the default page 0 does not count as first.
     */
    public boolean isFirstPage() {
        return page == 1;
    }

}
