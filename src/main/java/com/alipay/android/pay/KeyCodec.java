/*
 * Encrypts text with DES/ECB/PKCS5 under a key string and writes the cipher bytes as upper-case
 * hex, and reverses that; both directions build their Cipher through cipher(), so the key handling
 * is the same both ways.
 */
package com.alipay.android.pay;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The DES codec of the pay server's answers and of the order's device part: DES/ECB/PKCS5 with an
 * 8-character key, the cipher text written as upper-case hex.
 */
public class KeyCodec {
	/**
	 * Index i holds the digit for nibble value i, so indexOf also turns a digit back into its
	 * value.
	 */
	private static final String HEX = "0123456789ABCDEF";

	public static String encryptDES(String text, String key) throws Exception {
		byte[] bs = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder(bs.length * 2);
		for (byte b : bs) {
			// Masking with 0xF undoes sign extension: byte -1 shifts to -1, masks to 15, and gives
			// "FF".
			sb.append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
		}
		return sb.toString();
	}

	public static String decryptDES(String hex, String key) throws Exception {
		// Upper-casing lets lower-case hex decode too; each byte needs two digits, hence the
		// odd-length check.
		hex = hex.trim().toUpperCase();
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length");
		}
		byte[] bs = new byte[hex.length() / 2];
		for (int i = 0; i < bs.length; i++) {
			int hi = HEX.indexOf(hex.charAt(2 * i));
			int lo = HEX.indexOf(hex.charAt(2 * i + 1));
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not hex: " + hex);
			}
			bs[i] = (byte) ((hi << 4) | lo);
		}
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(bs), "UTF-8");
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// DESKeySpec uses the first 8 bytes of the UTF-8 key and throws when there are fewer.
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return cipher;
	}
}
