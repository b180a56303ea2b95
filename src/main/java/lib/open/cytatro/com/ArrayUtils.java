package lib.open.cytatro.com;

import java.util.List;

public class ArrayUtils {

	/**
	 * Joins the items with sep between them; an empty list gives "".
	 */
	public static String join(List<String> list, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(list.get(i));
		}
		return sb.toString();
	}
}
