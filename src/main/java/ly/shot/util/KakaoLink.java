/*
 * getLink makes a new instance on each call. isAvailableIntent checks that some activity resolves
 * the kakaolink scheme. openKakaoAppLink builds the query string and starts it. Any failure is
 * only logged, so the caller gets no sign that nothing opened; calling isAvailableIntent first
 * tells whether a handler exists at all.
 */
package ly.shot.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sends a URL message through the KakaoTalk app by its "kakaolink://sendurl" intent. */
public class KakaoLink {
	private static final String TAG = KakaoLink.class.getSimpleName();
	private static final String LINK_URI = "kakaolink://sendurl";
	private Context mContext;

	private KakaoLink(Context _context) {
		mContext = _context;
	}

	public static KakaoLink getLink(Context _context) {
		return new KakaoLink(_context);
	}

	/** True when an installed app handles the KakaoTalk link intent. */
	public boolean isAvailableIntent() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK_URI));
		// MATCH_DEFAULT_ONLY keeps only the activities that an implicit startActivity can reach.
		return !mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/** Opens KakaoTalk with the message; the values are URL-encoded with _encoding. */
	public void openKakaoAppLink(Activity _activity, String _url, String _message, String _appId, String _appVer,
			String _appName, String _encoding, ArrayList<Map<String, String>> _metaInfo) {
		try {
			JSONArray metaInfo = new JSONArray();
			// Each map becomes one JSON object in the array. A null list throws inside the try, so
			// nothing is opened.
			for (Map<String, String> info : _metaInfo) {
				metaInfo.put(new JSONObject(info));
			}
			// Each value is encoded on its own, and metainfo is wrapped as {"metainfo":[...]}
			// before encoding. With "UTF-8", a space becomes "+". An unknown encoding name or a
			// null value ends in the catch without starting anything.
			String uri = LINK_URI + "?url=" + URLEncoder.encode(_url, _encoding)
					+ "&msg=" + URLEncoder.encode(_message, _encoding)
					+ "&appid=" + URLEncoder.encode(_appId, _encoding)
					+ "&appver=" + URLEncoder.encode(_appVer, _encoding)
					+ "&appname=" + URLEncoder.encode(_appName, _encoding)
					+ "&metainfo=" + URLEncoder.encode(new JSONObject().put("metainfo", metaInfo).toString(), _encoding);
			_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (Exception e) {
			Log.w(TAG, "openKakaoAppLink : " + e.toString());
		}
	}
}
