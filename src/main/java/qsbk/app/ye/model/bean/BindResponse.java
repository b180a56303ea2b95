/*
 * The list of linked accounts plus the common reply fields.
 */
package qsbk.app.ye.model.bean;

import java.util.List;

public class BindResponse extends BaseResponse {

	public List<Bind> binds;
}
