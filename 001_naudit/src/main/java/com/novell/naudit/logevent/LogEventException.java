/*
 * Checked exception carrying a message and an int error code, which stays 0 unless setErrorCode is
 * called.
 */
package com.novell.naudit.logevent;

public class LogEventException extends Exception {
	private int errorCode = 0;
	public LogEventException(String s) {
		super(s);
	}
	public void setErrorCode(int error) {
		errorCode = error;
	}
	public int getErrorCode() {
		return errorCode;
	}
}
