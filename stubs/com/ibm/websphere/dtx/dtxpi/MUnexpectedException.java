/*
 * Stand-in for the map engine's API (not the engine itself): wraps an exception that is no
 * MException, with return code -2.
 */
package com.ibm.websphere.dtx.dtxpi;

public class MUnexpectedException extends MException {

	private static final long serialVersionUID = 1L;

	public MUnexpectedException(Exception cause) {
		super(-2, String.valueOf(cause));
		initCause(cause);
	}
}
