package logging;

import android.util.Log;

/**
 * The project's logging helper: each level goes to android.util.Log.
 */
public class Logger {
	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void critical(String tag, String msg) {
		Log.wtf(tag, msg);
	}

	public static void exception(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
