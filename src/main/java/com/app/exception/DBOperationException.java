package com.app.exception;

/**
 * The Class DBOperationException.
 */
public class DBOperationException extends Exception {

	/**
	 * Instantiates a new DB operation exception.
	 * 
	 * @param message
	 *            the message
	 */
	public DBOperationException(String message) {
		super(message);
	}

	/**
	 * Instantiates a new DB operation exception.
	 * 
	 * @param message
	 *            the message
	 * @param throwable
	 *            the cause
	 */
	public DBOperationException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
