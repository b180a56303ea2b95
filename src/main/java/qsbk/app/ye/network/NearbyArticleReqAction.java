/*
 * Paged request for posts near a location. It sends latitude, longitude and page number, and
 * treats page 0 or 1 as the first page.
 */
package qsbk.app.ye.network;

import java.util.Map;

/**
 * <p>获取身边的post
 *
 */
public class NearbyArticleReqAction extends ArticlesReqAction {

	public double lat = 0;
	/**
	 * Sent under the key "lon", not "lng".
	 */
	public double lng = 0;
	public int page = 0;
	
	public NearbyArticleReqAction(String url) {
		super(url);
	}

	@Override
	public Map<String, String> buildRequestParams() {
		Map<String, String> params = super.buildRequestParams();
		// Double.toString gives forms like "39.9" and, for very small or large values, scientific
		// notation such as "1.0E-4".
		params.put("lat", Double.toString(lat));
		params.put("lon", Double.toString(lng));
		params.put("page", Integer.toString(page));
		return params;
	}
	
	public void setPage(int page) {
		this.page = page;
	}

	@Override
	public boolean isFirstPage() {
		// Both the default 0 and 1 count as first, so callers can start at either.
		return page <= 1;
	}
}
