// Stand-in for the old Facebook Android SDK's Facebook: signs in and reads the graph through the replacement server.
package facebook.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.URLEncoder;

import cyvidex.Weibo;
import cyvidex.WeiboException;

import org.json.JSONObject;

public class Facebook {
	String mAccessToken;
	long mAccessExpires;

	public interface DialogListener {
		void onComplete(Bundle _values);
		void onFacebookError(FacebookError _error);
		void onError(DialogError _error);
		void onCancel();
	}

	public Facebook(String _appId) {
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	// Signs in the account named by -Dstub.facebook.account ("cancel" cancels) on a new thread; _listener hears on the main looper.
	public void authorize(Activity _activity, String[] _permissions, final DialogListener _listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Handler handler = new Handler(Looper.getMainLooper());
				String account = System.getProperty("stub.facebook.account", "");
				if ("cancel".equals(account)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							_listener.onCancel();
						}
					});
					return;
				}
				try {
					JSONObject json = new JSONObject(get("https://graph.facebook.com/stub/signin?account=" + URLEncoder.encode(account, "UTF-8")));
					final Bundle values = new Bundle();
					for (String key : new String[] {"access_token", "expires_in", "uid"}) {
						values.putString(key, json.optString(key));
					}
					final long expiresIn = Long.parseLong(values.getString("expires_in"));
					handler.post(new Runnable() {
						@Override
						public void run() {
							mAccessToken = values.getString("access_token");
							mAccessExpires = expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000;
							_listener.onComplete(values);
						}
					});
				} catch (final FacebookError e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							_listener.onFacebookError(e);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							_listener.onError(new DialogError(e.toString()));
						}
					});
				}
			}
		}).start();
	}

	// Blocking GET of a graph path with the session's token; a refused token throws FacebookError.
	public String request(String _graphPath) throws IOException {
		return get("https://graph.facebook.com/" + _graphPath + (_graphPath.contains("?") ? "&" : "?") + "access_token="
				+ (mAccessToken == null ? "" : URLEncoder.encode(mAccessToken, "UTF-8")));
	}

	// The Weibo stand-in's GET; a reply other than 2xx throws FacebookError with its status and body.
	static String get(String _url) throws IOException {
		try {
			return Weibo.get(_url);
		} catch (WeiboException e) {
			throw new FacebookError(e.getMessage());
		}
	}
}
