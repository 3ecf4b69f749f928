package com.ibm.itx.amazon.sqs;

import com.ibm.websphere.dtx.dtxpi.MException;

/**
 * M4SQSStoreException is the class for exceptions thrown from the SQS Adapter
 * class.
 */
class M4SQSStoreException extends MException
{

	/**
	 * The serial ID for this object.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Construct an M4SQSStoreException with the specified return code.
	 *
	 * @param i_rcAdapter The RC of this exception.
	 */
	public M4SQSStoreException(int i_rcAdapter)
	{
		// Both constructors resolve the return code through the adapter's shared s_errLookup map,
		// which the static initializer creates empty.
		super(i_rcAdapter, MAdapterImpl.s_errLookup);
	}

	/**
	 * Construct an M4SQSStoreException with the specified return code and
	 * message information.
	 *
	 * @param i_rcAdapter The RC of this exception.
	 * @param i_msgInfoInput The specific message data.
	 */
	public M4SQSStoreException(int i_rcAdapter, String i_msgInfoInput)
	{
		super(i_rcAdapter, MAdapterImpl.s_errLookup, i_msgInfoInput);
	}
}
