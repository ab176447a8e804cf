// Stand-in for the Weibo SDK's Weibo: signs in through the replacement server.
package cyvidex;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class Weibo {
	private static Weibo mInstance;

	public static synchronized Weibo getInstance(String _appKey, String _redirectUrl) {
		if (mInstance == null) {
			mInstance = new Weibo();
		}
		return mInstance;
	}

	// Signs in the account named by -Dstub.weibo.account ("cancel" cancels) on a new thread; _listener hears on the main looper.
	public void authorize(Activity _activity, final WeiboAuthListener _listener) {
		new Thread(() -> {
			Handler main = new Handler(Looper.getMainLooper());
			String account = System.getProperty("stub.weibo.account", "");
			if ("cancel".equals(account)) {
				main.post(_listener::onCancel);
				return;
			}
			try {
				JSONObject json = new JSONObject(get("https://api.weibo.com/stub/signin?account=" + URLEncoder.encode(account, StandardCharsets.UTF_8)));
				Bundle values = new Bundle();
				for (String key : new String[] {"access_token", "expires_in", "uid"}) {
					values.putString(key, json.optString(key));
				}
				main.post(() -> _listener.onComplete(values));
			} catch (WeiboException e) {
				main.post(() -> _listener.onWeiboException(e));
			} catch (Exception e) {
				main.post(() -> _listener.onError(new WeiboDialogError(e.toString())));
			}
		}).start();
	}

	// Blocking GET; a reply other than 2xx throws WeiboException with its status and body.
	public static String get(String _url) throws IOException, WeiboException {
		HttpURLConnection con = (HttpURLConnection) new URL(_url).openConnection();
		try {
			int code = con.getResponseCode();
			InputStream in = code < 300 ? con.getInputStream() : con.getErrorStream();
			String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (code >= 300) {
				throw new WeiboException(code + " " + body);
			}
			return body;
		} finally {
			con.disconnect();
		}
	}
}
