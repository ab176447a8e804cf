// Stand-in for the Weibo SDK's AccessTokenKeeper: keeps the Weibo token in SharedPreferences.
package cyvidex.util;

import android.content.Context;
import android.content.SharedPreferences;

import cyvidex.Oauth2AccessToken;

public class AccessTokenKeeper {
	private static SharedPreferences preferences(Context _context) {
		return _context.getSharedPreferences("weibo_token", Context.MODE_PRIVATE);
	}

	public static void keepAccessToken(Context _context, Oauth2AccessToken _token) {
		preferences(_context).edit().putString("access_token", _token.getToken()).commit();
	}

	// Never null: with no token kept, its token is "".
	public static Oauth2AccessToken readAccessToken(Context _context) {
		return new Oauth2AccessToken(preferences(_context).getString("access_token", ""), "0");
	}

	public static void clear(Context _context) {
		preferences(_context).edit().clear().commit();
	}
}
