/*
 * Plain request for a given URL; it keeps the base defaults of GET, null parameters and null
 * headers.
 */
package qsbk.app.ye.network;

public class ArticleReqAction extends BaseReqAction {

	public ArticleReqAction(String url) {
		super(url);
	}
	

}
