/*
 * Encrypts and decrypts UTF-8 strings with DES in CBC mode. The same key string yields both the
 * DES key and the IV, and ciphertext travels as unwrapped Base64.
 */
package com.milevel.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES加解密（DES/CBC/PKCS5Padding，密钥前8字节兼作向量，密文Base64）
 */
public class DesUtils {

	private static Cipher getCipher(int mode, String key) throws Exception {
		byte[] keybytes = key.getBytes("UTF-8");
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		byte[] iv = new byte[8];
		// The IV copies at most 8 key bytes, and a shorter key leaves the rest zero. DESKeySpec
		// itself reads the first 8 bytes and throws for fewer, so only an 8-byte-or-longer key
		// gets this far.
		System.arraycopy(keybytes, 0, iv, 0, Math.min(8, keybytes.length));
		cipher.init(mode, factory.generateSecret(new DESKeySpec(keybytes)), new IvParameterSpec(iv));
		return cipher;
	}

	/**
	 * 加密，key 至少8个字符
	 */
	public static String encrypt(String data, String key) throws Exception {
		byte[] result = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes("UTF-8"));
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	/**
	 * 解密
	 */
	public static String decrypt(String data, String key) throws Exception {
		// Wrong keys or damaged input make doFinal throw, and callers such as getAppUser catch
		// that.
		byte[] result = getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.NO_WRAP));
		return new String(result, "UTF-8");
	}
}
