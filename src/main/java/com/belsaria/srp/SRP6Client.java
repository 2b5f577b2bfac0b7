package com.belsaria.srp;

import com.belsaria.common.CryptoException;
import com.belsaria.common.UTException;
import com.belsaria.common.Util;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Client side of SRP-6a (RFC 5054) with SHA-1: k = H(N | PAD(g)), x = H(s | H(I | ":" | P)),
 * u = H(PAD(A) | PAD(B)), S = (B - k*g^x)^(a + u*x) mod N. PAD left-pads with zero bytes to the
 * length of N.
 */
public class SRP6Client {

	public BigInteger a;

	private BigInteger N;
	private BigInteger g;
	private BigInteger x;
	private BigInteger A;
	private SecureRandom random;
	private SHA1Digest digest;

	public void init(BigInteger N, BigInteger g, SecureRandom random) throws UTException {
		this.N = N;
		this.g = g;
		this.random = random;
		digest = new SHA1Digest();
	}

	/**
	 * Draws the private value a and returns the public value A = g^a mod N.
	 */
	public BigInteger generateClientCredentials(byte[] salt, byte[] identity, byte[] password) {
		x = new BigInteger(1, hash(salt, hash(identity, ":".getBytes(), password)));
		do {
			a = new BigInteger(256, random);
		} while (a.signum() == 0);
		A = g.modPow(a, N);
		return A;
	}

	/**
	 * Returns the premaster secret S for the server's public value B; a B that is 0 mod N is
	 * refused.
	 */
	public BigInteger calculateSecret(BigInteger B) throws CryptoException {
		if (B.mod(N).signum() == 0)
			throw new CryptoException("Invalid server public value.");
		BigInteger k = new BigInteger(1, hash(pad(N), pad(g)));
		BigInteger u = new BigInteger(1, hash(pad(A), pad(B)));
		BigInteger base = B.subtract(k.multiply(g.modPow(x, N))).mod(N);
		return base.modPow(a.add(u.multiply(x)), N);
	}

	private byte[] pad(BigInteger v) {
		byte[] bytes = Util.asUnsignedByteArray(v);
		byte[] out = new byte[(N.bitLength() + 7) / 8];
		System.arraycopy(bytes, 0, out, out.length - bytes.length, bytes.length);
		return out;
	}

	private byte[] hash(byte[]... parts) {
		for (byte[] part : parts)
			digest.update(part);
		return digest.doFinal();
	}
}
