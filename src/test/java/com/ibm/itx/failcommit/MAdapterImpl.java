package com.ibm.itx.failcommit;

import com.ibm.websphere.dtx.dtxpi.MAdapter;
import com.ibm.websphere.dtx.dtxpi.MBase;
import com.ibm.websphere.dtx.dtxpi.MCard;
import com.ibm.websphere.dtx.dtxpi.MConnection;
import com.ibm.websphere.dtx.dtxpi.MException;

/**
 * A source adapter for the tests: its get hands on the data it is given, and its commit fails,
 * so that the map rolls back the output card.
 */
public class MAdapterImpl extends MAdapter {

	protected MAdapterImpl(MCard card, long reserved) {
		super(reserved);
	}

	public int get(MConnection connection) throws Exception {
		byte[] data = new byte[(int) getInputStream().getSize()];
		getInputStream().read(data);
		getOutputStream().write(data);
		return 0;
	}

	public void endTransaction(MConnection connection, int transAction) throws Exception {
		if (transAction == 0)
			throw new MException(-7, "Commit failed");
	}

	public int compareWatches(MAdapter adapter) {
		return -20;
	}

	public int compareResources(MAdapter adapter) {
		return -2;
	}

	public int compareConnection(MConnection connection) {
		return -2;
	}

	public int validateConnection(MConnection connection) {
		return 0;
	}

	public void validateProperties() {
	}

	public void beginTransaction(MConnection connection) {
	}

	public int listen(MConnection connection) {
		return -20;
	}

	public void put(MConnection connection) {
	}

	public void onNotify(int id, int param, MBase object) {
	}
}
