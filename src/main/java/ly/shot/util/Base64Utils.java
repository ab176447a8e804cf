/*
 * encode writes no line breaks. decode uses DEFAULT, which also reads wrapped input, so both forms
 * decode.
 */
package ly.shot.util;

import android.util.Base64;

/** Base64 without line breaks. */
public class Base64Utils {
	public static String encode(byte[] _data) {
		return Base64.encodeToString(_data, Base64.NO_WRAP);
	}

	public static byte[] decode(String _data) {
		return Base64.decode(_data, Base64.DEFAULT);
	}
}
