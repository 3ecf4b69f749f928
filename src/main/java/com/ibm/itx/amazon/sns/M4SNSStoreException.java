/*
 * An MException whose return code is resolved against the adapter's shared s_errLookup map,
 * optionally tagged with a source class name.
 */
package com.ibm.itx.amazon.sns;

import com.ibm.websphere.dtx.dtxpi.MException;

class M4SNSStoreException extends MException {
	private static final long serialVersionUID = 1L;

	public M4SNSStoreException(int rc) {
		super(rc, MAdapterImpl.s_errLookup);
	}
	
	public M4SNSStoreException(int rc, String srcClass) {
		super(rc, MAdapterImpl.s_errLookup, srcClass);
	}
}
