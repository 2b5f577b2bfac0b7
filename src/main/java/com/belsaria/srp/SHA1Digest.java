/*
 * Wraps a SHA-1 MessageDigest: callers feed bytes with update and take the 20-byte hash with
 * doFinal or toHexString. Both of those reset the digest for its next use.
 */
package com.belsaria.srp;

import com.belsaria.common.UTException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1Digest {
	public static final int LENGTH = 20;

	private MessageDigest md;

	public SHA1Digest() throws UTException {
		try {
			md = MessageDigest.getInstance("SHA1");
			md.reset();
		}
		catch (NoSuchAlgorithmException e) {
			throw new UTException("Could not initialize SHA1 Digest.");
		}
	}

	public byte[] doFinal() {
		byte[] out = md.digest();
		md.reset();
		return out;
	}

	public void reset() {
		md.reset();
	}

	public String toHexString() {
		byte[] b;
		String hexStr = "";

		b = doFinal();
		for (int i = 0; i < b.length; i++) {
			// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 so zero
			// padding is kept. For example 0x0a gives 266, then "10a", then "0a".
			hexStr += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}

		return hexStr;
	}

	public void update(byte in) {
		md.update(new byte[] { in });
	}

	public void update(byte[] in) {
		md.update(in);
	}
}
