/*
 * A province with the names of its cities.
 */
package qsbk.app.ye.model.bean;

import java.io.Serializable;
import java.util.List;

public class City implements Serializable {

	public String province;
	public List<String> city;
}
