/*
 * Parses a city list reply. hasCityList is true only for a non-empty list, and getCityList returns
 * the list as a wildcard-typed collection, or null if nothing was parsed.
 */
package qsbk.app.ye.model.bean;

import com.google.gson.reflect.TypeToken;

import java.util.Collection;

import qsbk.app.ye.model.BaseValueObject;

public class CityListValueObject extends BaseValueObject {

	public CityListResponse response;
	
	@Override
	public void parseJson(String result) {
		response = getResponse(result, new TypeToken<CityListResponse>(){});
		
	}
	
	public boolean hasCityList() {
		return response != null && response.data != null && response.data.size() > 0;
	}
	
	public Collection<? extends City> getCityList() {
		return response != null ? response.data : null;
	}
	
}
