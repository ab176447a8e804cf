// Stand-in for the Weibo SDK's api base: GETs https://api.weibo.com/2/<path> with the token.
package cyvidex.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import cyvidex.Oauth2AccessToken;
import cyvidex.Weibo;
import cyvidex.WeiboException;
import cyvidex.net.RequestListener;

abstract class WeiboAPI {
	private final Oauth2AccessToken mToken;

	WeiboAPI(Oauth2AccessToken _token) {
		mToken = _token;
	}

	// URL-encodes _value as UTF-8, which every JVM has.
	static String encode(String _value) {
		try {
			return URLEncoder.encode(_value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	// Runs the GET on a new thread; _listener hears on the main looper.
	void request(String _path, String _query, final RequestListener _listener) {
		final String url = "https://api.weibo.com/2/" + _path + "?" + _query + "access_token=" + encode(mToken.getToken());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Handler handler = new Handler(Looper.getMainLooper());
				try {
					final String body = Weibo.get(url);
					handler.post(new Runnable() {
						@Override
						public void run() {
							_listener.onComplete(body);
						}
					});
				} catch (final WeiboException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							_listener.onError(e);
						}
					});
				} catch (final IOException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							_listener.onIOException(e);
						}
					});
				}
			}
		}).start();
	}
}
