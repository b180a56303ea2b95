/*
 * Parses the reply to posting a comment into a nested type that holds only the new id and an error
 * code, not the common reply fields.
 */
package qsbk.app.ye.model.bean;

import com.google.gson.reflect.TypeToken;

import qsbk.app.ye.model.BaseValueObject;

public class CommentValueObject extends BaseValueObject {

	public CommentResponse commentResponse;

	@Override
	public void parseJson(String result) {
		this.commentResponse = getResponse(result, new TypeToken<CommentResponse>(){});
	}

	public static class CommentResponse {
		public long id;
		public String err;
	}
}
