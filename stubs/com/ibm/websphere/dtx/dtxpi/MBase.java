/*
 * Stand-in for the map engine's API (not the engine itself): the base of every engine object,
 * holding its properties by (id, index).
 */
package com.ibm.websphere.dtx.dtxpi;

import java.util.HashMap;
import java.util.Map;

public abstract class MBase {

	private final Map<Long, Object> properties = new HashMap<>();

	protected MBase(long reserved) {
	}

	private static long key(int id, int index) {
		return ((long) id << 32) | (index & 0xffffffffL);
	}

	/** Registers an adapter's own property ids; this stand-in takes any id, so nothing is kept. */
	public void newPropertySet(int firstId, int count, int[] types) throws MException {
	}

	public int getIntegerProperty(int id, int index) throws MException {
		Object value = properties.get(key(id, index));
		return value instanceof Integer ? (Integer) value : 0;
	}

	public String getTextProperty(int id, int index) throws MException {
		Object value = properties.get(key(id, index));
		return value == null ? null : value.toString();
	}

	public Object getMpiObjectProperty(int id, int index) throws MException {
		return properties.get(key(id, index));
	}

	public void setIntegerProperty(int id, int index, int value) throws MException {
		properties.put(key(id, index), value);
	}

	public void setTextProperty(int id, int index, String value) throws MException {
		properties.put(key(id, index), value);
	}

	public void setObjectProperty(int id, int index, Object value) throws MException {
		properties.put(key(id, index), value);
	}
}
