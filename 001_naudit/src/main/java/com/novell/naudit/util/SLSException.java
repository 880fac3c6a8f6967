/*
 * Checked exception carrying a numeric error code, 0 unless setErrorCode sets another.
 */
package com.novell.naudit.util;

public class SLSException extends Exception {
	private int errorCode = 0;
	public SLSException(String s) {
		super(s);
	}
	public void setErrorCode(int error) {
		errorCode = error;
	}
	public int getErrorCode() {
		return errorCode;
	}
}
