package qsbk.app.ye.ui.nearby.api;

/**
 * code 0 is success; -1 is failure with zero coordinates and null district and city.
 */
public interface ILocationCallback {
	/**
	 * 返回定位错误信息,并没有从逻辑上进行错误统一，还需要上层自行分析来返回错误信息
	 * @param code code
	 * @param lat location
	 * @param lng location
	 * @param district district
	 * @param city city
	 */
	void onLocation(int code, double lat, double lng, String district, String city);
}
