package com.belsaria.common;

import com.belsaria.srp.SHA1Digest;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Manages ciphering and deciphering bytes using AES in counter mode built on AES/ECB
 */
public class CipherManager {

	private static CipherManager _instance = null;
	private byte[] key = new byte[16]; // AES Key
	private byte[] iv = new byte[16]; // AES initialization vector
	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;
	private StoreManager store = null;
	private int internalIVOffset = 0;
	private int nextIVOffset = 1;

	/**
	 * Creates an instance of CipherManager
	 * 
	 * @return
	 */
	public static CipherManager createInstance() {
		if (_instance == null) {
			_instance = new CipherManager();
		}
		return _instance;
	}

	/**
	 * Returns the current instance of CipherManager
	 * @throws UTException 
	 */
	public static CipherManager getInstance() throws UTException {

    if(_instance.cipher == null)
      _instance.setupCipher();
		return _instance;
	}

	private CipherManager() {
		store = StoreManager.getInstance();
	}

	/**
	 * Applies the CTR keystream to the input block by block, a short last block included,
	 * advancing the counter offset per block.
	 * 
	 * @param input
	 * @param ivOffset
	 * @return
	 */
	private byte[] ctrCrypt(byte[] input, int ivOffset, int mode) throws UTException {
		
		byte[] output = new byte[input.length];
		
		for (int i = 0; i < (input.length + 15) / 16; i++) {
			
			byte[] in = new byte[Math.min(16, input.length - i * 16)];
			
			System.arraycopy(input, i * 16, in, 0, in.length);
			
			byte[] decoded = ctrCryptBlock(in, ivOffset, mode);
			
			if(decoded == null)
				return null;
			
			ivOffset++;
			
			System.arraycopy(decoded, 0, output, i * 16, decoded.length);
		}
		return output;
	}

	/**
	 * Strips trailing zero bytes, the padding of a decrypted message.
	 * 
	 * @param output
	 * @return
	 */
	private byte[] stripTrailingZeros(byte[] output) {
		int lastNonNullIndex = output.length;
		for(int i = output.length - 1; i >= 0; i--){
			if(output[i] == 0){
				lastNonNullIndex--;
			}else{				
				break;
			}
		}
		
		byte[] out = new byte[lastNonNullIndex];
		System.arraycopy(output, 0, out, 0, lastNonNullIndex);
		
		return out;
	}

	/**
	 * XORs one block with the keystream for the given counter offset
	 * 
	 * @param input
	 * @param ivOffset
	 * @return
	 */
	private synchronized byte[] ctrCryptBlock(byte[] input, int ivOffset, int mode) throws UTException {
		
		byte[] ctr = incrementCtr(ivOffset);
		byte[] mask;
		byte[] output = null;
		
		try {
			
			cipher.init(mode, keySpec);
			mask = cipher.doFinal(ctr);
			output = new byte[input.length];
			
			for (int i = 0; i < input.length; i++) {
				output[i] = (byte) (input[i] ^ mask[i]);				
			}
		} catch(NullPointerException e){
		  return null;
		} catch(ArrayIndexOutOfBoundsException e){
			return null;
		} catch (InvalidKeyException e) {			
			throw new UTException(e); 		
		} catch (IllegalBlockSizeException e) {
			throw new UTException(e);
		} catch (BadPaddingException e) {		
			throw new UTException(e);
		}
		
		return output;
	}

	/**
	 * Decrypts incoming input
	 * 
	 * @param input
	 * @param ivOffset
	 * @return
	 * @throws UTException 
	 */
	public String decrypt(String input, int ivOffset) throws UTException {

		byte[] cipherText = Util.hexToBytes(input);

		// CTR mode always encrypts the counter, also when decrypting
		byte[] out = ctrCrypt(cipherText,ivOffset, Cipher.ENCRYPT_MODE);

    return out == null ? "" : new String(stripTrailingZeros(out));
	}

	/**
	 * Encrypts outgoing output
	 * 
	 * @param input
	 * @return
	 * @throws UTException 
	 */
	public String encrypt(String input) throws UTException {
    byte[] plainText = input.getBytes();
    // Each message starts past every counter block that the previous one used.
    internalIVOffset = nextIVOffset;
    nextIVOffset += (plainText.length + 15) / 16;

    byte[] cipherText = ctrCrypt(plainText,internalIVOffset, Cipher.ENCRYPT_MODE);

    return cipherText == null ? "" : Util.bytesToHex(cipherText);
	}

  public int getInternalIVOffset(){
    return internalIVOffset;
  }

	/**
	 * Returns the CTR offset block for the specified sequence offset
	 * 
	 * @param ivOffset
	 * @return
	 */
	private byte[] incrementCtr(int ivOffset) {
		
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(ivOffset);
		byte[] ctr = iv.clone();
		byte[] offsets = bb.array();
		int carryover = 0;
		
		for(int i = 0; i < offsets.length; i++){
			
			offsets[i] += carryover;
			int sum = ((ctr[i] + 256) % 256) + ((offsets[i] + 256) % 256);
			carryover = (sum >= 256)?(1):(0);
			ctr[i] = (byte)sum;
		}		
		
		return ctr;
	}

	/**
	 * Flushes the cipher
	 */
	public void reset() {
		cipher = null;
		keySpec = null;
		key = new byte[16];
		iv = new byte[16];
	}

	/**
	 * Initializes the cipher and key spec
	 * @throws UTException 
	 */
	private void setupCipher() throws UTException {
		
		try {
		
			BigInteger bi = new BigInteger(store.getString("AESKEY", ""));
			byte[] keyBytes = Util.asUnsignedByteArray(bi);
			
			if (keyBytes.length != SHA1Digest.LENGTH) {
				throw new UTException("AES key not initialized");
			}
			
			System.arraycopy(keyBytes, 0, key, 0, 16);
			System.arraycopy(keyBytes, 16, iv, 0, 4);
			System.arraycopy(keyBytes, 16, iv, 4, 4);
			System.arraycopy(keyBytes, 16, iv, 8, 4);
			System.arraycopy(keyBytes, 16, iv, 12, 4);
			
			keySpec = new SecretKeySpec(key, "AES");
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			
		} catch (NumberFormatException e) {
			throw new UTException("Decryption was interrupted.",e);
		} catch (NoSuchAlgorithmException e) {
			throw new UTException(e);
		} catch (NoSuchPaddingException e) {
			throw new UTException(e);
		}
	}
}
