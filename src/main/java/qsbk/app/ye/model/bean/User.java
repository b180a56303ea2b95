package qsbk.app.ye.model.bean;

import java.io.Serializable;

import qsbk.app.ye.util.PreferenceUtils;

/**
 * User whose field names follow the server's JSON keys.
 */
public class User implements Serializable {

	public long id;
	public String name;
	public String headurl;
	/** m 男, f 女, 其它为未设置 */
	public String gender;
	public String intro;
	public String astrology;
	public String location;
	public boolean is_follow;
	public int pic_count;
	public int tag_count;
	public int follow_count;
	public int followed_count;

	/**
	 * True when this is the signed-in user.
	 */
	public boolean isMe() {
		return id != 0 && id == PreferenceUtils.instance().getUserId();
	}

	public boolean isFollow() {
		return is_follow;
	}

	public boolean isMan() {
		return "m".equals(gender);
	}

	public boolean isFemale() {
		return "f".equals(gender);
	}

	public boolean isUndefined() {
		return !isMan() && !isFemale();
	}

	/**
	 * 她 for women, otherwise 他.
	 */
	public String getSexInChinese() {
		return isFemale() ? "她" : "他";
	}

	public String getLocation() {
		return location;
	}

	public String getAstrology() {
		return astrology;
	}
}
