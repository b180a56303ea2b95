/*
 * Static helpers show a long or short toast on the application context, from either a string or a
 * string resource id.
 */
package qsbk.app.ye.util;

import android.widget.Toast;

import qsbk.app.ye.YeApplication;

public class ToastUtil {
	public static void Long(String msg) {
		Toast.makeText(YeApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
	}
	
	public static void Long(int msgId) {
		Toast.makeText(YeApplication.getAppContext(), msgId, Toast.LENGTH_LONG).show();
	}
	
	public static void Short(String msg) {
		Toast.makeText(YeApplication.getAppContext(), msg, Toast.LENGTH_SHORT).show();
	}
	
	public static void Short(int msgId) {
		Toast.makeText(YeApplication.getAppContext(), msgId, Toast.LENGTH_SHORT).show();
	}
}
