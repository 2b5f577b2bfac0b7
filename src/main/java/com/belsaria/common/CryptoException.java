package com.belsaria.common;

/**
 * A class that represents an Exception related to Crypto operations
 */
public class CryptoException extends Exception {

	public CryptoException(){
		super();
	}
	public CryptoException(String message){
		super(message);
	}
	
}
