/*
 * Parses a comment list reply into comments, which callers read directly since there are no
 * accessors.
 */
package qsbk.app.ye.model.bean;

import com.google.gson.reflect.TypeToken;

import qsbk.app.ye.model.BaseValueObject;

public class CommentsValueObject extends BaseValueObject {

	public CommentsResponse comments;

	@Override
	public void parseJson(String result) {
		this.comments = getResponse(result, new TypeToken<CommentsResponse>(){});
	}

}
