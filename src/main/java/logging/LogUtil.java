package logging;

import android.util.Log;

/**
 * The project's plain log call, handed to android.util.Log.
 */
public class LogUtil {
	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
