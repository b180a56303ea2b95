/*
 * Parses a single-article reply into articleResponse, whose feed holds the article; the anonymous
 * TypeToken subclass keeps the generic type for parsing.
 */
package qsbk.app.ye.model.bean;

import com.google.gson.reflect.TypeToken;

import qsbk.app.ye.model.BaseValueObject;

public class ArticleValueObject extends BaseValueObject {

	public ArticleResponse articleResponse;

	public static class ArticleResponse extends BaseResponse {
		public Article feed;
	}

	@Override
	public void parseJson(String result) {
		articleResponse = getResponse(result, new TypeToken<ArticleResponse>() {
		});
	}
}
