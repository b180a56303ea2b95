/*
 * Reply fields that every response subclass inherits: error code and message, token and key.
 */
package qsbk.app.ye.model.bean;

import java.io.Serializable;

public class BaseResponse implements Serializable {
	public String err;
	public String err_msg;
	public String token;
	public String key;
}
