// Stand-in for the old Facebook SDK's SessionStore: keeps the Facebook session in SharedPreferences.
package facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {
	private static SharedPreferences prefs(Context _context) {
		return _context.getSharedPreferences("facebook_session", Context.MODE_PRIVATE);
	}

	public static void save(Facebook _facebook, Context _context) {
		prefs(_context).edit().putString("access_token", _facebook.mAccessToken).putLong("expires", _facebook.mAccessExpires).commit();
	}

	public static void restore(Facebook _facebook, Context _context) {
		SharedPreferences prefs = prefs(_context);
		_facebook.mAccessToken = prefs.getString("access_token", null);
		_facebook.mAccessExpires = prefs.getLong("expires", 0);
	}

	public static void clear(Context _context) {
		prefs(_context).edit().clear().commit();
	}
}
