package com.lanrera.security;

import com.lanrera.embedbrow.GUtils;

import java.io.File;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption after PKCS #5 v2: a 256-bit AES key derived with PBKDF2 (HMAC-SHA1)
 * from the password, the salt and the iteration count, used in CBC mode with PKCS #5 padding.
 * Salt and iv travel as hex text.
 */
public class GPKBS2 {
	static SecureRandom random = new SecureRandom();
	String password;
	int iterations = 1000;

	public GPKBS2(String password) {
		this.password = password;
	}

	static String randomHex(int len) {
		byte[] bytes = new byte[len];
		random.nextBytes(bytes);
		return GUtils.bytesToHex(bytes);
	}

	public static String generateSalt() {
		return randomHex(16);
	}

	// AES works on 16-byte blocks, so the iv is 16 bytes.
	public static String generateIv() {
		return randomHex(16);
	}

	public static int genRandIterationCount() {
		return 1000 + random.nextInt(1000);
	}

	public void setIterations(int count) {
		iterations = count;
	}

	Cipher getCipher(int mode, String salt, String iv) throws Exception {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), GUtils.hexToBytes(salt), iterations, 256);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(GUtils.hexToBytes(iv)));
		return cipher;
	}

	public byte[] encryptData(byte[] data, String salt, String iv) throws Exception {
		return getCipher(Cipher.ENCRYPT_MODE, salt, iv).doFinal(data);
	}

	public byte[] decryptData(byte[] data, String salt, String iv) throws Exception {
		return getCipher(Cipher.DECRYPT_MODE, salt, iv).doFinal(data);
	}

	public String encryptFile(File src, File trg, String salt, String iv) {
		return handleFile(Cipher.ENCRYPT_MODE, src, trg, salt, iv);
	}

	public String decryptFile(File src, File trg, String salt, String iv) {
		return handleFile(Cipher.DECRYPT_MODE, src, trg, salt, iv);
	}

	// "1" when trg holds the result, else "*ERROR:" and the reason.
	String handleFile(int mode, File src, File trg, String salt, String iv) {
		try {
			byte[] data = GUtils.getFileContent(src.getAbsolutePath());
			if (data == null)
				return "*ERROR:cannot read " + src.getAbsolutePath();
			if (!GUtils.writeToFile(trg.getAbsolutePath(), getCipher(mode, salt, iv).doFinal(data)))
				return "*ERROR:cannot write " + trg.getAbsolutePath();
			return "1";
		} catch (Exception e) {
			return "*ERROR:" + e.toString();
		}
	}
}
