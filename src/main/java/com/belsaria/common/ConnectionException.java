package com.belsaria.common;

/**
 * A UTException that identifies an error occurred during the connection 
 */
@SuppressWarnings("serial")
public class ConnectionException extends UTException {
  
  public int status = -1;
  public String msg = "";

	/**
	 * Creates a default ConnectionException
	 */
	public ConnectionException(){
		super();
	}
  /**
   * Creates a ConnectionException with the specified status and message
   */
  public ConnectionException(int s, String m){
    super(m);
    status = s;
    msg = m;
  }
  /**
   * Creates a ConnectionException with the specified status, message, and detail
   */
  public ConnectionException(int s, String m, String d){
    super(d);
    status = s;
    msg = m;
  }
	/**
	 * Creates a ConnectionException with the specified message
	 * @param m
	 */
	public ConnectionException(String m){
		super(m);
	}

	/**
	 * Creates a ConnectionException with the specified message and throwable
	 * @param message
	 * @param cause
	 */
	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
		Util.L.w(message);
	}
	/**
	 * Creates a ConnectionException with the specified throwable
	 * @param cause
	 */
	public ConnectionException(Throwable cause){
		super(cause);
	}
}
