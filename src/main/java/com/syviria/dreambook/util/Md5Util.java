/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as lowercase hex, through a lazily
 * created shared instance.
 */
package com.syviria.dreambook.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * md5加密
 */
public class Md5Util {

	private static Md5Util instance;

	/**
	 * Not synchronized; threads racing the first call may each create an instance, which holds no
	 * state.
	 */
	public static Md5Util getInstance() {
		if (instance == null)
			instance = new Md5Util();
		return instance;
	}

	/**
	 * 把对某一个字符串进行md5加密
	 *
	 * @param val
	 *            要加密的字符串
	 * @return 密文
	 */
	public String md5(String val) {
		MessageDigest digester = null;
		String md5Str = null;
		try {
			digester = MessageDigest.getInstance("MD5");
			byte[] strTemp = val.getBytes("UTF-8");
			byte[] md = digester.digest(strTemp);
            StringBuilder hex = new StringBuilder(md.length * 2);
            for (byte b : md){
                // Bytes below 0x10 get a leading zero so each byte gives two hex digits, e.g. 0x0A
                // becomes "0a" and the 16-byte digest always yields 32 characters.
                if ((b & 0xFF) < 0x10)
                    hex.append("0");
                hex.append(Integer.toHexString(b & 0xFF));
            }
            md5Str = hex.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// null if either checked exception was caught; a null val throws NullPointerException from
		// getBytes instead.
		return md5Str;
	}
}
