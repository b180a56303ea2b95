/*
 * Parses a feed page into response and exposes accessors that tolerate a null response.
 */
package qsbk.app.ye.model.bean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import qsbk.app.ye.model.BaseValueObject;

public class ArticlesValueObject extends BaseValueObject {

	public ArticlesResponse response;

	@Override
	public void parseJson(String result) {
		response = getResponse(result, new TypeToken<ArticlesResponse>() {
		});
	}

	public boolean hasFeeds() {
		return response != null && response.feeds != null && response.feeds.size() > 0;
	}

	public List<Article> getFeeds() {
		return response != null ? response.feeds : null;
	}

	/**
	 * Defaults differ by field: no response gives page 1, no more pages and null feeds.
	 */
	public int getPage() {
		return response != null ? response.page : 1;
	}

	/**
	 * Serializes only the parsed response; Gson writes null as the text null when nothing was
	 * parsed.
	 */
	@Override
	public String toJson() {
		return new Gson().toJson(response);
	}
	
	public boolean hasMore() {
		return response != null ? response.has_more : false;
	}
}
