/*
 * Parses a bind reply into response. hasBinds is true only for a non-empty list, while getBinds
 * returns null when nothing was parsed.
 */
package qsbk.app.ye.model.bean;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import qsbk.app.ye.model.BaseValueObject;

public class BindValueObject extends BaseValueObject {

	public BindResponse response;
	
	@Override
	public void parseJson(String result) {
		response = getResponse(result, new TypeToken<BindResponse>(){});
		
	}
	
	public boolean hasBinds() {
		return response != null && response.binds != null && response.binds.size() > 0;
	}
	
	public List<Bind> getBinds() {
		return response != null ? response.binds : null;
	}

}
