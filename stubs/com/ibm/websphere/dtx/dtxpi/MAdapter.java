/*
 * Stand-in for the map engine's API (not the engine itself): the adapter plug-in base class.
 * MMap creates <package>.MAdapterImpl and calls these methods as the engine does.
 */
package com.ibm.websphere.dtx.dtxpi;

public abstract class MAdapter extends MBase {

	MCard card;
	private final MStream input = new MStream();
	private final MStream output = new MStream();

	protected MAdapter(long reserved) {
		super(reserved);
	}

	public MCard getCard() {
		return card;
	}

	/** The data the map hands to the adapter: the data to put, or what a GET is given. */
	public MStream getInputStream() {
		return input;
	}

	/** The data the adapter hands to the map from a GET. */
	public MStream getOutputStream() {
		return output;
	}

	public abstract int compareWatches(MAdapter adapter) throws Exception;

	public abstract int compareResources(MAdapter adapter) throws Exception;

	public abstract int compareConnection(MConnection connection) throws Exception;

	public abstract int validateConnection(MConnection connection) throws Exception;

	public abstract void validateProperties() throws Exception;

	public abstract void beginTransaction(MConnection connection) throws Exception;

	public abstract void endTransaction(MConnection connection, int transAction) throws Exception;

	public abstract int listen(MConnection connection) throws Exception;

	public abstract int get(MConnection connection) throws Exception;

	public abstract void put(MConnection connection) throws Exception;

	public abstract void onNotify(int id, int param, MBase object) throws Exception;
}
