/*
 * GET search request for a keyword and page number. setParams must be called before sending, or
 * the query is sent as null and the page as 0.
 */
package qsbk.app.ye.network;

import java.util.HashMap;
import java.util.Map;

/**
 * 搜索请求
 */
public class SearchReqAction extends BaseReqAction {

	private int mPage;
	private String mKeyWord;

	public SearchReqAction(String url) {
		super(url);
	}

    /**
     * Replaces both values together. The keyword is sent under "query" and the page as a decimal
     * string.
     */
    public void setParams(int page, String keyWord) {
		mPage = page;
        mKeyWord = keyWord;
	}

	@Override
	public Map<String, String> buildRequestParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("query", mKeyWord);
		params.put("page", "" + mPage);
		return params;
	}
}
