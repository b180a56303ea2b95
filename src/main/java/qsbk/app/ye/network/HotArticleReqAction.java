/*
 * Paged request for hot articles. It sends a "last" marker and a page number, and it treats a zero
 * marker as the first page.
 */
package qsbk.app.ye.network;

import java.util.Map;

public class HotArticleReqAction extends ArticlesReqAction {

    public long last = 0;
    public int page = 1;

    public HotArticleReqAction(String url) {
        super(url);
    }

    @Override
    public Map<String, String> buildRequestParams() {
        // The parent returns a new empty map, so putting into it changes nothing shared.
        Map<String, String> params = super.buildRequestParams();
        params.put("last", Long.toString(last));
        params.put("page", Integer.toString(page));
        return params;
    }

    public void setLast(long last) {
        this.last = last;
    }

    @Override
    public boolean isFirstPage() {
        // First page is decided by last alone, not by page; for example, last 0 with page 3 still
        // counts as first.
        return last == 0;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
