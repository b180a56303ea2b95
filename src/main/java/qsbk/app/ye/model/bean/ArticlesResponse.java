/*
 * A page of feed articles, its page number and a has_more flag initialized true.
 */
package qsbk.app.ye.model.bean;

import java.util.List;

public class ArticlesResponse extends BaseResponse {
	public List<Article> feeds;
	public boolean has_more = true;
	public int page;
}
