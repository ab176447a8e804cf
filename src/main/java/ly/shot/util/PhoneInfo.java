/*
 * Static reads from TelephonyManager. A missing telephony service gives false or "" instead of
 * failing.
 */
package ly.shot.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneInfo {
	private static final String TAG = PhoneInfo.class.getSimpleName();

	/** True when the SIM operator (or else the network operator) has the Chinese MCC 460. */
	public static boolean isMccMncChina(Context _context) {
		TelephonyManager tm = getManager(_context);
		if (tm == null) {
			return false;
		}
		String mccMnc = tm.getSimOperator();
		// The SIM operator is empty when there is no SIM. Its first three digits are the MCC, so a
		// shorter text falls back to the network operator.
		if (mccMnc == null || mccMnc.length() < 3) {
			mccMnc = tm.getNetworkOperator();
		}
		return mccMnc != null && mccMnc.startsWith("460");
	}

	/** True when a SIM is present and ready. */
	public static boolean getUsimCheck(Context _context) {
		TelephonyManager tm = getManager(_context);
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/** The line-1 number of the SIM, or "" when there is none. */
	public static String getPhoneNumber(Context _context) {
		TelephonyManager tm = getManager(_context);
		String number = null;
		try {
			number = tm == null ? null : tm.getLine1Number();
		} catch (SecurityException e) {
			Log.w(TAG, "getPhoneNumber : " + e.toString());
		}
		// Trimmed, so ContryCodeHeadNumber sees "" when there is no number.
		return number == null ? "" : number.trim();
	}

	private static TelephonyManager getManager(Context _context) {
		return (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
