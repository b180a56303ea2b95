/*
 * Page-numbered list request: sends page and a fixed count of 20 to the given uri, with setPage or
 * setPageAutoIncrement choosing the page before each build.
 */
package qsbk.app.ye.network;

import java.util.HashMap;
import java.util.Map;

public class UserListReqAction extends BaseReqAction {
    private int page = 0;
    private int count = 20;

    public UserListReqAction(String uri) {
        super(uri);
    }

    @Override
    public Map<String, String> buildRequestParams() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("page", Integer.toString(page));
        map.put("count", Integer.toString(count));
        return map;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPageAutoIncrement() {
        // Increments in place; for example, starting from 0, two calls make the next request send
        // page=2.
        this.page++;
    }

    public int getPage() {
        return page;
    }

    public boolean isFirstPage() {
        return page == 1;
    }
}
