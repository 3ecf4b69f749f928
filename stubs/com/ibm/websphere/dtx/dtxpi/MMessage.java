/*
 * Stand-in for the map engine's API (not the engine itself): one message a listener delivers.
 */
package com.ibm.websphere.dtx.dtxpi;

public class MMessage {

	private final String resourceId;

	MMessage(String resourceId) {
		this.resourceId = resourceId;
	}

	public byte[] getResourceID() {
		return resourceId.getBytes();
	}
}
