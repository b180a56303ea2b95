/*
 * Writes Android debug and error log lines, each tagged with the calling class's name taken from
 * the current thread's stack trace.
 */
package lib.open.cytatro.com;

import android.util.Log;

public class LogUtil {
	public  static String getClassName(int layer){
		StackTraceElement[] elements =  Thread.currentThread().getStackTrace();
        // layer counts frames from the top of the stack, so the fixed 4 used by the log methods
        // depends on the exact call depth; adding a helper in between would tag a different frame.
        StackTraceElement ste  = elements[layer];
        return ste.getClassName();
	}
	
	public static void d(String msg){
		String className = getClassName(4);
		Log.d(className,msg);
	}
	
	public static void d(String key,String msg){
		String className = getClassName(4);
		Log.d(className,key+":"+msg);
	}
	
	public static void e(String msg){
		String className = getClassName(4);
		Log.e(className,msg);
	}
}
