/*
 * encrypt turns UTF-8 text into AES-CBC ciphertext in Base64, and decrypt reverses it. getCipher
 * makes a new Cipher on each call, so calls share no cipher state. decrypt reads Base64 with
 * DEFAULT, which also accepts wrapped input.
 */
package ly.shot.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Phone number cipher: AES/CBC/PKCS5Padding with a fixed key and IV, so the same number always
 * gives the same text (the backend matches numbers by equality). Output is Base64 (NO_WRAP).
 */
public class AesUtil {
	/**
	 * Both are 16 bytes, giving AES-128 and a one-block IV. Changing either one changes every
	 * output and leaves earlier texts unreadable.
	 */
	private static final byte[] KEY = "k7Qp2Xv9Lm4Rt8Wz".getBytes();
	private static final byte[] IV = "a3Fh6Jn1Bc5Dg0Ke".getBytes();

	public String encrypt(String _plain) throws Exception {
		byte[] data = getCipher(Cipher.ENCRYPT_MODE).doFinal(_plain.getBytes("UTF-8"));
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public String decrypt(String _encrypted) throws Exception {
		byte[] data = getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(_encrypted, Base64.DEFAULT));
		return new String(data, "UTF-8");
	}

	private Cipher getCipher(int _mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(_mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return cipher;
	}
}
