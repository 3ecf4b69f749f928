/*
 * Integer constants for the adapter: a trace property-set ID and its list, two result codes, and
 * three message-direction codes.
 */
package com.ibm.itx.amazon.sqs;

public class M4SQSConstants {

	protected static final int MPIP_ADAPTER_TRACE = 1000;
	/**
	 * Its length, one, is the property count that MAdapterImpl passes to newPropertySet.
	 */
	protected static final int M4STERLING_EDH_ADAPTER_PROPS[] =
	{ 2 };

	public static final int UNKNOWN = 0;
	public static final int INCORRECT_CREDENTIALS = 1;

	/** The message direction */
	protected static final int DIRECTION_LISTEN = 2;
	protected static final int DIRECTION_SEND = 0;
	protected static final int DIRECTION_RECIEVE = 1;

	private M4SQSConstants() {
		super();
	}

}
