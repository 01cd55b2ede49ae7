package com.lanvotec.yummywars.http;

import android.util.Base64;

import com.lanvotec.yummywars.MainApplication;
import com.lanvotec.yummywars.R;
import com.lanvotec.yummywars.external.Utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with the key and IV kept in the project's settings; Base64 text on the
 * wire.
 */
public class AES
{
	private static Cipher GetCipher(int mode) throws GeneralSecurityException {
		byte[] key = MainApplication._application.getString(R.string.aes_key).getBytes(StandardCharsets.UTF_8);
		byte[] iv = MainApplication._application.getString(R.string.aes_iv).getBytes(StandardCharsets.UTF_8);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	public static String Encrypt(String text){
		try {
			byte[] encrypted = GetCipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Gives "" for text that is not Base64 of data encrypted with this key.
	 */
	public static String Decode(String text){
		try {
			byte[] decrypted = GetCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.DEFAULT));
			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Utils.Log("AES.Decode failed: " + e.getMessage());
			return "";
		}
	}
}
