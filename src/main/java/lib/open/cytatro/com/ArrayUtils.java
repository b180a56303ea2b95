package lib.open.cytatro.com;

import android.text.TextUtils;

import java.util.List;

public class ArrayUtils {

	/**
	 * Joins the items with sep between them; an empty list gives "".
	 */
	public static String join(List<String> list, String sep) {
		return TextUtils.join(sep, list);
	}
}
