/*
 * One linked third-party account, with its type and the username on that service.
 */
package qsbk.app.ye.model.bean;

import java.io.Serializable;

public class Bind implements Serializable {

	public String type;
	public String third_username;
}
