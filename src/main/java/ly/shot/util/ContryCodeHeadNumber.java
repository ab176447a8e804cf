/*
 * getCountryCode turns the country of the SIM, the network or the locale into a calling code
 * through COUNTRY_CODES. convertCountryNumber uses that code to normalise any number, and
 * insertCountryNumber applies it to the device's own number from PhoneInfo.
 */
package ly.shot.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Converts phone numbers to the international form "+<country code><national number>" with the
 * country of the SIM (else the network, else the locale), so own and phonebook numbers compare.
 */
public class ContryCodeHeadNumber {
	/** ISO country code, calling code. */
	private static final String[][] COUNTRY_CODES = {
		{ "kr", "82" }, { "cn", "86" }, { "jp", "81" }, { "tw", "886" }, { "hk", "852" },
		{ "us", "1" }, { "ca", "1" }, { "gb", "44" }, { "de", "49" }, { "fr", "33" }
	};

	/**
	 * The device's own number in the international form, or "" when the SIM has none. With
	 * _display the country code is set apart for showing, e.g. "+82 1012345678".
	 */
	public static String insertCountryNumber(Context _context, boolean _display) {
		String number = convertCountryNumber(PhoneInfo.getPhoneNumber(_context), _context);
		String code = getCountryCode(_context);
		// Splits only when the number starts with "+" and the code: "+821012345678" with code "82"
		// gives "+82 " plus substring(3).
		if (_display && code != null && number.startsWith("+" + code)) {
			return "+" + code + " " + number.substring(code.length() + 1);
		}
		return number;
	}

	/**
	 * "010-1234-5678" in Korea gives "+821012345678": separators are dropped, a number with "+"
	 * is kept, otherwise the trunk prefix ("0", or "1" in code 1) is replaced by the country code.
	 * With an unknown country only the separators are dropped.
	 */
	public static String convertCountryNumber(String _number, Context _context) {
		if (TextUtils.isEmpty(_number)) {
			return "";
		}
		// "010-1234-5678" becomes "01012345678", and a text with no digits gives "".
		String digits = _number.replaceAll("[^0-9]", "");
		if (digits.length() == 0) {
			return "";
		}
		// The original text is checked for "+", because the digits have lost it.
		if (_number.trim().startsWith("+")) {
			return "+" + digits;
		}
		String code = getCountryCode(_context);
		if (code == null) {
			// With an unknown country, only the digits come back, without "+".
			return digits;
		}
		// For code "1", an 11-digit "12025550123" drops its leading 1 and gives "+12025550123"; a
		// 10-digit number keeps its digits.
		if (digits.startsWith("0") || ("1".equals(code) && digits.length() == 11 && digits.startsWith("1"))) {
			digits = digits.substring(1);
		}
		return "+" + code + digits;
	}

	private static String getCountryCode(Context _context) {
		TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		// With no TelephonyManager, iso stays null and the locale decides.
		String iso = tm == null ? null : tm.getSimCountryIso();
		if (TextUtils.isEmpty(iso) && tm != null) {
			iso = tm.getNetworkCountryIso();
		}
		if (TextUtils.isEmpty(iso)) {
			iso = Locale.getDefault().getCountry();
		}
		// Compared ignoring case, because telephony returns "kr" and Locale.getCountry returns
		// "KR". A country that is not in the table gives null.
		for (String[] entry : COUNTRY_CODES) {
			if (entry[0].equalsIgnoreCase(iso)) {
				return entry[1];
			}
		}
		return null;
	}
}
