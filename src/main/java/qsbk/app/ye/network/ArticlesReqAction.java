/*
 * Base for article-list requests: it supplies a fresh mutable parameter map for subclasses to add
 * to, and it makes each subclass say whether its paging state is the first page.
 */
package qsbk.app.ye.network;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>文章列表请求基础类
 *
 */
public abstract class ArticlesReqAction extends BaseReqAction {

	public ArticlesReqAction(String url) {
		super(url);
	}
	
	/**
	 * Returns a new empty HashMap on each call. Subclasses can put entries into it without
	 * touching shared state, unlike the base class, which returns null.
	 */
	@Override
	public Map<String, String> buildRequestParams() {
		Map<String, String> params = new HashMap<String, String>();
		return params;
	}
	
	/**
	 * Each subclass decides what "first page" means: HotArticleReqAction uses last == 0 and
	 * NearbyArticleReqAction uses page <= 1.
	 */
	public abstract boolean isFirstPage();

}
