/*
 * checkStatus reads the active network from ConnectivityManager, and isConnected only tests the
 * result against NETWORK_NONE. Any connected type other than Wi-Fi, such as ethernet, is reported
 * as NETWORK_MOBILE.
 */
package ly.shot.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	public enum NET_STATE {
		NETWORK_NONE, NETWORK_WIFI, NETWORK_MOBILE
	}

	public static boolean isConnected(Context _context) {
		return checkStatus(_context) != NET_STATE.NETWORK_NONE;
	}

	/** The type of the active, connected network, or NETWORK_NONE. */
	public static NET_STATE checkStatus(Context _context) {
		ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing manager, no active network, or a network not yet connected all give
		// NETWORK_NONE.
		if (info == null || !info.isConnected()) {
			return NET_STATE.NETWORK_NONE;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NET_STATE.NETWORK_WIFI : NET_STATE.NETWORK_MOBILE;
	}
}
