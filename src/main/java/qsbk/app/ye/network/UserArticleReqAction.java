/*
 * Pages a user's article list by adding a last_id cursor and a page number to the parent's
 * parameters; callers update both between requests.
 */
package qsbk.app.ye.network;

import java.util.Map;

/**
 *
 * 用户详情触发带分页
 */
public class UserArticleReqAction extends ArticlesReqAction {
    public long last = 0l;
    public int page = 1;

    public UserArticleReqAction(String uri) {
        super(uri);
    }

    @Override
    public Map<String, String> buildRequestParams() {
        Map<String, String> map = super.buildRequestParams();
        map.put("last_id", Long.toString(last));
        map.put("page", Integer.toString(page));
        return map;
    }

    public void setLast(long last) {
        this.last = last;
    }

    @Override
    public boolean isFirstPage() {
        // Judged by the cursor alone: page is ignored, so last 0 means first page whatever page
        // holds.
        return last == 0l;
    }

    public void setPage(int page){
        this.page = page;
    }
}
