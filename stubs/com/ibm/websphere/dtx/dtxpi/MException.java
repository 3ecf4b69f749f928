/*
 * Stand-in for the map engine's API (not the engine itself): an error with a return code.
 */
package com.ibm.websphere.dtx.dtxpi;

import java.util.Map;

public class MException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int rc;

	public MException(int rc) {
		this(rc, (String) null);
	}

	public MException(int rc, String message) {
		super(message);
		this.rc = rc;
	}

	/** The message is the one the lookup map holds for rc, if any. */
	public MException(int rc, Map lookup) {
		this(rc, lookup, null);
	}

	/** The message is the one the lookup map holds for rc, if any, followed by text. */
	public MException(int rc, Map lookup, String text) {
		this(rc, join(lookup == null ? null : lookup.get(rc), text));
	}

	private static String join(Object looked, String text) {
		if (looked == null)
			return text;
		return text == null ? looked.toString() : looked + " " + text;
	}

	public int getRC() {
		return rc;
	}
}
