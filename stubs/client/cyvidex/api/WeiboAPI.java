// Stand-in for the Weibo SDK's api base: GETs https://api.weibo.com/2/<path> with the token.
package cyvidex.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import cyvidex.Oauth2AccessToken;
import cyvidex.Weibo;
import cyvidex.WeiboException;
import cyvidex.net.RequestListener;

abstract class WeiboAPI {
	private final Oauth2AccessToken mToken;

	WeiboAPI(Oauth2AccessToken _token) {
		mToken = _token;
	}

	// Runs the GET on a new thread; _listener hears on the main looper.
	void request(String _path, String _query, final RequestListener _listener) {
		final String url = "https://api.weibo.com/2/" + _path + "?" + _query + "access_token=" + URLEncoder.encode(mToken.getToken(), StandardCharsets.UTF_8);
		new Thread(() -> {
			Handler main = new Handler(Looper.getMainLooper());
			try {
				String body = Weibo.get(url);
				main.post(() -> _listener.onComplete(body));
			} catch (WeiboException e) {
				main.post(() -> _listener.onError(e));
			} catch (IOException e) {
				main.post(() -> _listener.onIOException(e));
			}
		}).start();
	}
}
