/*
 * Parses a user reply and answers questions about the user, their articles and the token carried
 * in the common fields.
 */
package qsbk.app.ye.model.bean;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import qsbk.app.ye.model.BaseValueObject;

public class UserValueObject extends BaseValueObject {
	
	public UserResponse response;

    @Override
    public void parseJson(String result) {
        response = getResponse(result, new TypeToken<UserResponse>() {
        });
    }

    /**
     * A user with an id of 0 or less counts as absent.
     */
    public boolean hasUser() {
        return response != null && response.user != null && response.user.id > 0;
    }

	public boolean hasFeeds() {
		return response != null && response.feeds != null && response.feeds.size() > 0;
	}

	public List<Article> getFeeds() {
		return response != null ? response.feeds : null;
	}

	public User getUser() {
		return response != null ? response.user : null;
	}

    /**
     * Both token methods read the parsed reply. They give null or false when nothing was parsed,
     * and hasToken is also false when the token is empty.
     */
    @Override
    public String getToken() {
        return response != null ? response.token : null;
    }

    @Override
    public boolean hasToken() {
        return response != null && !TextUtils.isEmpty(response.token);
    }

}
