/*
 * Integer constants for the SNS adapter classes. MAdapterImpl passes the trace id and the
 * one-element property list to newPropertySet. The private constructor blocks instances.
 */
package com.ibm.itx.amazon.sns;

public class M4SNSConstants {
	
	protected static final int MPIP_ADAPTER_TRACE = 1000; 
	
	/**
	 * The array's length, one, is passed as the property count.
	 */
	protected static final int M4STERLING_EDH_ADAPTER_PROPS[] =
			{ 2 };
	
	protected static final int DIRECTION_LISTEN  = 2;
	protected static final int DIRECTION_SEND    = 0;
    protected static final int DIRECTION_RECIEVE = 1;
	
	public static final int UNKNOWN = 0;
	public static final int INCORRECT_CREDENTIALS = 1;
	
	private M4SNSConstants() {}	// Prevent the creation of instances of this class.
	
}
