/*
 * Parses a user list reply and exposes null-tolerant accessors over it.
 */
package qsbk.app.ye.model.bean;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import qsbk.app.ye.model.BaseValueObject;

public class UserListValueObject extends BaseValueObject {

	public UserListResponse response;

	@Override
	public void parseJson(String result) {
		response = getResponse(result, new TypeToken<UserListResponse>() {
		});
	}

	public boolean hasUsers() {
		return response != null && response.data != null && response.data.size() > 0;
	}

	public List<User> getUsers() {
		return response != null ? response.data : null;
	}
	
	/**
	 * Ignores has_more and is true when the list is non-empty and at least count long; for
	 * example, 20 users with count 20 gives true, and 15 gives false.
	 */
	public boolean hasMore() {
		return hasUsers() && response.data.size() >= response.count;
	}
}
