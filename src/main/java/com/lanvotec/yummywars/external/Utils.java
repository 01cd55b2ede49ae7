/*
 * Shared helpers: debug logging under one tag, and an MD5 hex digest.
 */
package com.lanvotec.yummywars.external;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils
{
	public static void Log(String text){
		android.util.Log.d("AndroidLog", text);
	}

	/**
	 * Lowercase hex MD5 of the text's UTF-8 bytes, 32 characters.
	 */
	public static String md5(String text){
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			// Signum 1 keeps the number positive, and %032x pads leading zeros, so a digest that
			// starts with a zero byte still gives 32 digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
