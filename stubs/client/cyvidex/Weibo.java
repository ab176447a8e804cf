// Stand-in for the Weibo SDK's Weibo: signs in through the replacement server.
package cyvidex;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class Weibo {
	private static Weibo mInstance;

	/**
	 * Here both arguments are ignored; the SDK's getInstance keeps the app key and redirect URL
	 * for its sign-in page.
	 */
	public static synchronized Weibo getInstance(String _appKey, String _redirectUrl) {
		if (mInstance == null) {
			mInstance = new Weibo();
		}
		return mInstance;
	}

	// Signs in the account named by -Dstub.weibo.account ("cancel" cancels) on a new thread; _listener hears on the main looper.
	public void authorize(Activity _activity, final WeiboAuthListener _listener) {
		// No sign-in page is shown here and _activity is unused, whereas the SDK's authorize opens
		// a web dialog where the user logs in.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Handler handler = new Handler(Looper.getMainLooper());
				String account = System.getProperty("stub.weibo.account", "");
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
					JSONObject json = new JSONObject(get("https://api.weibo.com/stub/signin?account=" + URLEncoder.encode(account, "UTF-8")));
					final Bundle values = new Bundle();
					for (String key : new String[] {"access_token", "expires_in", "uid"}) {
						values.putString(key, json.optString(key));
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							_listener.onComplete(values);
						}
					});
				} catch (final WeiboException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							_listener.onWeiboException(e);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							_listener.onError(new WeiboDialogError(e.toString()));
						}
					});
				}
			}
		}).start();
	}

	// Blocking GET; a reply other than 2xx throws WeiboException with its status and body.
	public static String get(String _url) throws IOException, WeiboException {
		HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
		try {
			int code = connection.getResponseCode();
			InputStream input = code < 300 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			if (input != null) {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
			}
			String body = new String(output.toByteArray(), StandardCharsets.UTF_8);
			if (code >= 300) {
				throw new WeiboException(code + " " + body);
			}
			return body;
		} finally {
			connection.disconnect();
		}
	}
}
