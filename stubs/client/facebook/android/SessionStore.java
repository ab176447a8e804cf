// Stand-in for the old Facebook SDK's SessionStore: keeps the Facebook session in SharedPreferences.
package facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {
	private static SharedPreferences preferences(Context _context) {
		return _context.getSharedPreferences("facebook_session", Context.MODE_PRIVATE);
	}

	public static void save(Facebook _facebook, Context _context) {
		preferences(_context).edit().putString("access_token", _facebook.mAccessToken).putLong("expires", _facebook.mAccessExpires).commit();
	}

	public static void restore(Facebook _facebook, Context _context) {
		SharedPreferences preferences = preferences(_context);
		_facebook.mAccessToken = preferences.getString("access_token", null);
		_facebook.mAccessExpires = preferences.getLong("expires", 0);
	}

	public static void clear(Context _context) {
		preferences(_context).edit().clear().commit();
	}
}
