/*
 * Holds the numbers for one SRP-style login and derives keys and proofs from them in steps. The
 * order is createPublicKey, then generateSharedSecret once serverKey is set, then
 * generateVerifier, then verifyClient. Each step reads fields written by the earlier ones, so
 * calling them out of order leaves null inputs. All hashing goes through one SHA1Digest whose
 * doFinal resets it, so each hash starts fresh.
 */
package com.belsaria.srp;

import com.belsaria.common.CryptoException;
import com.belsaria.common.UTException;
import com.belsaria.common.Util;

import java.math.BigInteger;
import java.security.SecureRandom;

public class SRPManager {
	private SRP6Client srpClient = new SRP6Client();
	private final SecureRandom random = new SecureRandom();

	public BigInteger modulus;
	public BigInteger generator;
	public BigInteger publicKey;
	public byte[] salt;
	public byte[] identity;
	public BigInteger serverKey;
	public BigInteger privateKey;
	public byte[] password;

	public BigInteger sharedSecret;
	public BigInteger verifier;

	private SHA1Digest digest;

	public SRPManager(BigInteger mod, BigInteger gen, BigInteger s, String username, String pass) throws UTException {
		super();

		modulus = mod;
		generator = gen;
		// The salt arrives as a BigInteger and is kept as unsigned bytes so it can be concatenated
		// into the verifier input.
		salt = Util.asUnsignedByteArray(s);
		
		identity = username.getBytes();
		password = pass.getBytes();
		
		digest = new SHA1Digest();
		srpClient.init(mod, gen, random);
	}

	public void createPublicKey() {
		publicKey = srpClient.generateClientCredentials(salt, identity, password);
		// privateKey is copied from the client right after it generates the credentials.
		privateKey = srpClient.a;
	}

	public byte[] doSHA1Digest(BigInteger input) {
		byte[] bytes = Util.asUnsignedByteArray(input);
		digest.update(bytes);
		return digest.doFinal();
	}

	public byte[] doSHA1Digest(byte[] bytes) {
		digest.update(bytes);
		return digest.doFinal();
	}

	public void generateSharedSecret() throws UTException {
		try {
			// The raw secret derived from serverKey is hashed with SHA-1 and read as a positive
			// number, so sharedSecret is at most 160 bits.
			BigInteger preKey = srpClient.calculateSecret(serverKey);
			byte[] output = doSHA1Digest(preKey);
			sharedSecret = new BigInteger(1, output);
		}
		catch (CryptoException e) {
			throw new UTException(e);
		}
	}

	public void generateVerifier() {
		// doSHA1
		byte[] hn = doSHA1Digest(modulus);
		byte[] hg = doSHA1Digest(generator);

		// hn ^ hg
		byte[] hnXORhg = Util.asUnsignedByteArray(new BigInteger(1, hn).xor(new BigInteger(1, hg)));

		// doSHA1(username)
		byte[] hu = doSHA1Digest(identity);

		// put this all together and do SHA1
		byte[] pKeyBytes = Util.asUnsignedByteArray(publicKey);
		byte[] sKeyBytes = Util.asUnsignedByteArray(serverKey);
		byte[] secretBytes = Util.asUnsignedByteArray(sharedSecret);

		// The buffer is sized from the sum of all six parts. The copies below place publicKey
		// before serverKey, and that is the order that gets hashed.
		byte[] input = new byte[hnXORhg.length + hu.length + salt.length + sKeyBytes.length + pKeyBytes.length + secretBytes.length];
		int offset = 0;
		System.arraycopy(hnXORhg, 0, input, offset, hnXORhg.length);
		offset += hnXORhg.length;
		System.arraycopy(hu, 0, input, offset, hu.length);
		offset += hu.length;
		System.arraycopy(salt, 0, input, offset, salt.length);
		offset += salt.length;
		System.arraycopy(pKeyBytes, 0, input, offset, pKeyBytes.length);
		offset += pKeyBytes.length;
		System.arraycopy(sKeyBytes, 0, input, offset, sKeyBytes.length);
		offset += sKeyBytes.length;
		System.arraycopy(secretBytes, 0, input, offset, secretBytes.length);
		
		digest.update(input);
		byte[] output = digest.doFinal();
		
		// Read as a positive number so its decimal form, which doVerify sends, carries no sign.
		verifier = new BigInteger(1, output);
	}
	
	/**
	 * Recomputes the expected value as the SHA-1 of the publicKey, verifier and sharedSecret bytes
	 * in that order. It compares this with ck and returns false on any mismatch.
	 */
	public boolean verifyClient(BigInteger ck) {
		// put this all together and do SHA1
		byte[] pKeyBytes = Util.asUnsignedByteArray(publicKey);
		byte[] verifierBytes = Util.asUnsignedByteArray(verifier);
		byte[] secretBytes = Util.asUnsignedByteArray(sharedSecret);

		byte[] input = new byte[pKeyBytes.length + verifierBytes.length + secretBytes.length];
		int offset = 0;
		System.arraycopy(pKeyBytes, 0, input, offset, pKeyBytes.length);
		offset += pKeyBytes.length;
		System.arraycopy(verifierBytes, 0, input, offset, verifierBytes.length);
		offset += verifierBytes.length;
		System.arraycopy(secretBytes, 0, input, offset, secretBytes.length);
		
		digest.update(input);
		byte[] output = digest.doFinal();
		
		BigInteger clientKey = new BigInteger(1, output);
		return clientKey.equals(ck);
	}
}
