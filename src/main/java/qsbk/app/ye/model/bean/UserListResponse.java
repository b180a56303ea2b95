/*
 * A page of users with a total count, paging fields and comma-joined words. getParticiples returns
 * null for empty text and the split words otherwise.
 */
package qsbk.app.ye.model.bean;

import android.text.TextUtils;

import java.util.List;

public class UserListResponse extends BaseResponse {

	public int count;
	public List<User> data;
	public boolean has_more;
	public int page;
	public String participles;
	
	public String[] getParticiples() {
		return TextUtils.isEmpty(participles)? null:participles.split(",");
	}
  
}
