/*
 * Handler context that keeps each non-null message sent to it in the messages list, in arrival
 * order, for later inspection.
 */
package net.obsavex.recognizer;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.XbrlMessage;

class MessageHandlerContext extends HandlerContext {
	final List<XbrlMessage> messages;

	private String label;

	MessageHandlerContext() {
		messages = new ArrayList<>();
	}

	public void sendMessage(XbrlMessage msg) {
		addMessage(msg);
	}

	void addMessage(XbrlMessage message) {
		if (message != null)
			messages.add(message);
	}

	@Override
	public String toString() {
		return label;
	}

}
