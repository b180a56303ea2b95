/*
 * Media extras that Article reads for size, the w:h ratio text and the preview color.
 */
package qsbk.app.ye.model.bean;

import java.io.Serializable;

public class Extra implements Serializable {
	public int width;
	public int height;
	public String ratio;
	public String backcolor;
	public int sound;
	public int internal; 
}
