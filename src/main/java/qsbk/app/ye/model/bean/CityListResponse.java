/*
 * The province-to-cities list plus the common reply fields.
 */
package qsbk.app.ye.model.bean;

import java.util.List;

public class CityListResponse extends BaseResponse {

	public List<City> data;
}
