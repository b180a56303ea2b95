/*
 * A user profile with that user's articles and the common reply fields.
 */
package qsbk.app.ye.model.bean;

import java.util.List;

public class UserResponse extends BaseResponse {

	public User user;
	public List<Article> feeds;
}
