/*
 * getEnCodeData and getDeCodeData are inverses: UTF-8, then AES/ECB under KEY, then Base64. ECB
 * uses no IV, so the same password always gives the same text.
 */
package ly.shot.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encoding of the password kept in the preferences ("login_pwd"): AES with a fixed
 * local key, Base64 (NO_WRAP). It is never sent to a server.
 */
public class EnDecrypt {
	/**
	 * Changing KEY means stored values no longer decode back to the password.
	 */
	private static final byte[] KEY = "Pw5tOr3dL0c4lK3y".getBytes();

	public static String getEnCodeData(String _data) throws Exception {
		byte[] enc = getCipher(Cipher.ENCRYPT_MODE).doFinal(_data.getBytes("UTF-8"));
		return Base64.encodeToString(enc, Base64.NO_WRAP);
	}

	public static String getDeCodeData(String _data) throws Exception {
		byte[] dec = getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(_data, Base64.DEFAULT));
		return new String(dec, "UTF-8");
	}

	private static Cipher getCipher(int _mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(_mode, new SecretKeySpec(KEY, "AES"));
		return cipher;
	}
}
