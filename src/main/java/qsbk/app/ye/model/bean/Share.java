/*
 * Share link and caption; getShareContent joins them with one space, caption first.
 */
package qsbk.app.ye.model.bean;

import java.io.Serializable;

public class Share implements Serializable {

	public String url;
	public String caption;

	public String getShareContent() {
	    return caption + " " + url;
	}
}
