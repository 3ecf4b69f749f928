/*
 * Stand-in for the map engine's API (not the engine itself): bytes in memory.
 */
package com.ibm.websphere.dtx.dtxpi;

import java.util.Arrays;

public class MStream {

	private byte[] data = new byte[0];
	private int position;

	public long getSize() throws MException {
		return data.length;
	}

	/** Reads from the current position into buffer; returns the number of bytes read. */
	public long read(byte[] buffer) throws MException {
		int count = Math.min(buffer.length, data.length - position);
		System.arraycopy(data, position, buffer, 0, count);
		position += count;
		return count;
	}

	public void write(byte[] bytes) throws MException {
		int size = data.length;
		data = Arrays.copyOf(data, size + bytes.length);
		System.arraycopy(bytes, 0, data, size, bytes.length);
	}

	public void setSize(long size) throws MException {
		data = Arrays.copyOf(data, (int) size);
		position = Math.min(position, data.length);
	}

	public void flush() throws MException {
	}

	byte[] toByteArray() {
		return data.clone();
	}
}
