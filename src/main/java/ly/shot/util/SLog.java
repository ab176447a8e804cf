/*
 * v checks App.isDebuggable on every call and drops the message otherwise.
 */
package ly.shot.util;

import android.util.Log;

import ly.shot.App;

/** Logs only in debuggable builds. */
public class SLog {
	public static void v(String _tag, String _msg) {
		if (App.isDebuggable) {
			Log.v(_tag, _msg);
		}
	}
}
