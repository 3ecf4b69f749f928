package com.ibm.itx.amazon.sns;

import com.ibm.websphere.dtx.dtxpi.MAdapter;
import com.ibm.websphere.dtx.dtxpi.MBase;
import com.ibm.websphere.dtx.dtxpi.MConnection;

/**
 * Holds only the topic name copied from the adapter. compareConnection matches on that name.
 */
public class MConnectionImpl extends MConnection {
	protected String topicName = null;
	
	public MConnectionImpl(long lReserved) throws Exception {
		super(lReserved);
	}

	@SuppressWarnings("resource")
	public void connect(MAdapter adapter) throws Exception {
		
		// Assumes an MAdapterImpl whose validateProperties has run. disconnect has nothing to
		// release.
		topicName = ((MAdapterImpl)adapter).topicName;
	}

	public void disconnect() throws Exception {
	}

	/**
	Monitors events in the runtime system. The connection does not act on
	any event; the processing takes place in the adapter.
	@param iID An integer that identifies the event.
	@param iParam An integer parameter of the event.
	@param Param A parameter of the event.
	*/
	public void onNotify(int iID, int iParam, MBase Param) throws Exception {
	}

}
