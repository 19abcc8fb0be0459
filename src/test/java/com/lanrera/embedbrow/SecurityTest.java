/*
 * Checks the sec* variables: the salt, IV, key and iteration-count generators, string encryption
 * both ways and file encryption both ways. Their fields are pipe-separated as password, salt, IV,
 * iteration count, then the data or the source and target paths. Errors come back as text starting
 * "*ERROR:".
 */
package com.lanrera.embedbrow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class SecurityTest extends GoDBTestCase {
	/**
	 * A fixed 32-hex-digit salt and IV, 16 bytes each, keep the string test repeatable.
	 */
	static final String SALT = "0f1e2d3c4b5a69788796a5b4c3d2e1f0";
	static final String IV = "00112233445566778899aabbccddeeff";

	@Test
	public void generatorsGiveFreshValues() {
		for (String name : new String[] { "*secgensalt", "*SECGENIV", "*secgenkey" }) {
			String a = getOsVar(name), b = getOsVar(name);
			// Each generator answers 32 to 64 lowercase hex digits and differs between calls.
			assertTrue(a, a.matches("[0-9a-f]{32,64}"));
			assertNotEquals(a, b);
		}
		Set<String> counts = new HashSet<String>();
		for (int i = 0; i < 5; i++)
			counts.add(getOsVar("*secgenranditer"));
		// Over five calls the count must vary and be a positive decimal without a leading zero.
		assertTrue(counts.toString(), counts.size() > 1 && counts.iterator().next().matches("[1-9][0-9]*"));
	}

	@Test
	public void stringRoundTripAndErrors() {
		String enc = getOsVar("*secencryptstr|pw|" + SALT + "|" + IV + "|1000|hello");
		// Ciphertext is uppercase hex in 32-digit blocks, so "hello" becomes one 16-byte block.
		assertTrue(enc, enc.matches("([0-9A-F]{32})+"));
		assertEquals("hello", getOsVar("*secdecryptstr|pw|" + SALT + "|" + IV + "|1000|" + enc));
		String wrongPw = getOsVar("*secdecryptstr|other|" + SALT + "|" + IV + "|1000|" + enc);
		assertTrue(wrongPw, wrongPw.startsWith("*ERROR:"));
		// A missing data field and a non-numeric count both answer an error.
		assertTrue(getOsVar("*secencryptstr|pw|" + SALT + "|" + IV + "|1000").startsWith("*ERROR:"));
		assertTrue(getOsVar("*secdecryptstr|pw|" + SALT + "|" + IV + "|many|00").startsWith("*ERROR:"));
	}

	@Test
	public void fileRoundTrip() {
		File dir = activity.getFilesDir();
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		String src = new File(dir, "src.bin").getPath(), enc = new File(dir, "src.enc").getPath(),
				out = new File(dir, "out.bin").getPath();
		GUtils.writeToFile(src, data);
		// salt, iv and count as the runtime has them made
		String fields = "|Pass Word|" + getOsVar("*secgensalt") + "|" + getOsVar("*secgeniv") + "|"
				+ getOsVar("*secgenranditer") + "|";

		assertEquals("1", getOsVar("*SECENCRYPTFILE" + fields + src + "|" + enc));
		byte[] encData = GUtils.getFileContent(enc);
		// 3000 bytes are padded to whole 16-byte blocks: 3000 is 187 blocks plus 8, so 188 blocks
		// make 3008.
		assertEquals(3008, encData.length);
		assertFalse(new String(encData, 0, 16).equals(new String(data, 0, 16)));
		assertEquals("1", getOsVar("*secdecryptfile" + fields + enc + "|" + out));
		assertArrayEquals(data, GUtils.getFileContent(out));

		// A missing source file or a missing target path answers an error.
		String missing = getOsVar("*secencryptfile" + fields + dir + "/none.bin|" + enc);
		assertTrue(missing, missing.startsWith("*ERROR:"));
		assertTrue(getOsVar("*secdecryptfile" + fields + enc).startsWith("*ERROR:"));
	}
}
