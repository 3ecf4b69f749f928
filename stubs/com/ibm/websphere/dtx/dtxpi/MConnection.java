/*
 * Stand-in for the map engine's API (not the engine itself): a connection that an adapter
 * package may provide as <package>.MConnectionImpl.
 */
package com.ibm.websphere.dtx.dtxpi;

public abstract class MConnection extends MBase {

	protected MConnection(long reserved) {
		super(reserved);
	}

	public abstract void connect(MAdapter adapter) throws Exception;

	public abstract void disconnect() throws Exception;

	public abstract void onNotify(int id, int param, MBase object) throws Exception;
}
