/*
 * Stand-in for the map engine's API (not the engine itself): the messages a listening adapter
 * hands to the map.
 */
package com.ibm.websphere.dtx.dtxpi;

import java.util.ArrayList;
import java.util.List;

public class MMessageCollection {

	private final List<MMessage> messages = new ArrayList<>();
	private int next;

	/** Only the resource id is kept: it is what a get reads back. */
	public void newMsg(byte[] data, String resourceId) {
		messages.add(new MMessage(resourceId));
	}

	public void gotoFirst() {
		next = 0;
	}

	public MMessage getNext() throws MException {
		if (next >= messages.size())
			throw new MException(-16, "No more messages");
		return messages.get(next++);
	}
}
