/*
 * Describes a handler context that collects messages and carries a display title. Messages passed
 * to sendMessage are appended in arrival order to a list created in the constructor, and null
 * messages are dropped. The title is a plain property, and toString returns it, so it may print as
 * null until setTitle is called.
 */
package net.obsavex.idata.convert;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.XbrlMessage;

public class DefaultHandlerContext  extends HandlerContext{
	/**
	 * Holds the collected messages in arrival order. It is never null but may be empty, and it is
	 * reachable only within this package.
	 */
	final List<XbrlMessage> messages;
	/***
	 * 上下文标题.
	 */
	private String title;
	public DefaultHandlerContext() {
		messages = new ArrayList<XbrlMessage>();
	}
	
	public void sendMessage(XbrlMessage msg) {
		addMessage(msg);	
	}

	/**
	 * 获取上下文标题.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 设置上下文标题.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * A null message is skipped, so the list never contains null entries.
	 */
	void addMessage(XbrlMessage message) {
		if(message != null) {
			messages.add(message);
		}
	}
	
	@Override
	public String toString() {
		return title;
	}
}
