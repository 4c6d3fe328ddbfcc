/*
 * Checks that CrypterSession's encrypt and decrypt invert each other for a given key and IV, and
 * how hexToByte parses hex.
 */
package com.zenlelor.util.net;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrypterSessionTest
{
	@Test
	public void roundTrip()
	{
		byte[] key = "0123456789ABCDEF".getBytes();
		byte[] iv = CrypterSession.hexToByte("2923BE84E16CD6AE529049F1F1BBE9EB");
		byte[] plain = "profile data of any length".getBytes();
		CrypterSession cs = new CrypterSession();
		byte[] enc = cs.encrypt(key, iv, plain);
		// 26 bytes of plain text come out as 32, and empty input round-trips to empty.
		assertEquals(32, enc.length);
		assertFalse(new String(enc).contains("profile"));
		assertArrayEquals(plain, cs.decrypt(key, iv, enc));
		assertEquals(0, cs.decrypt(key, iv, cs.encrypt(key, iv, new byte[0])).length);
	}

	@Test
	public void hexToByte()
	{
		// Two hex digits make each byte, upper or lower case.
		assertArrayEquals(new byte[] { 0x29, 0x23, (byte) 0xBE, (byte) 0xff }, CrypterSession.hexToByte("2923BEff"));
		assertEquals(16, CrypterSession.hexToByte("2923BE84E16CD6AE529049F1F1BBE9EB").length);
	}
}
