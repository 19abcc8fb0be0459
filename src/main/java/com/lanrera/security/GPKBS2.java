package com.lanrera.security;

import java.io.File;

// TODO placeholder, to be written
public class GPKBS2 {
	public GPKBS2(String password) { throw new UnsupportedOperationException("TODO"); }
	public static String generateSalt() { throw new UnsupportedOperationException("TODO"); }
	public static String generateIv() { throw new UnsupportedOperationException("TODO"); }
	public static int genRandIterationCount() { throw new UnsupportedOperationException("TODO"); }
	public void setIterations(int count) { }
	public byte[] encryptData(byte[] data, String salt, String iv) { throw new UnsupportedOperationException("TODO"); }
	public byte[] decryptData(byte[] data, String salt, String iv) { throw new UnsupportedOperationException("TODO"); }
	public String encryptFile(File src, File trg, String salt, String iv) { throw new UnsupportedOperationException("TODO"); }
	public String decryptFile(File src, File trg, String salt, String iv) { throw new UnsupportedOperationException("TODO"); }
}
