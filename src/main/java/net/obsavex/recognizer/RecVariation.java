/*
 * A variation element with matchBreak, priority and debug attributes whose RecResult child holds
 * any nested variations, forming a tree that getNestedVariations walks one level at a time.
 */
package net.obsavex.recognizer;

import net.obsavex.xbrl.core.conformance.Result;
import net.obsavex.xbrl.core.conformance.Variation;

import system.lang.Int32;
import system.xml.XmlBoolean;

public class RecVariation extends Variation {

	public static final RecVariation[] Empty = new RecVariation[0];

	private boolean matchBreak;

	private int priority;

	private boolean debug;

	private RecResult result;

	public RecVariation() {
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * The valid values are true and false, and false is the default.
	 */
	public boolean isMatchBreak() {
		return this.matchBreak;
	}

	public void setMatchBreak(boolean value) {
		this.matchBreak = value;
	}

	@Override
	public RecResult getResult() {
		// Cached after the first call; if the inherited result is missing or not a RecResult, a
		// new empty RecResult is appended as a child, so this never returns null and may change
		// the node's children.
		if (result == null) {
			Result ret = super.getResult();
			result = (ret instanceof RecResult) ? (RecResult) ret
					: null;
			if (result == null) {
				result = new RecResult();
				this.appendChild(result);
			}
		}
		return result;
	}

	RecVariation[] getNestedVariations() {
		RecResult result = this.getResult();
		return (result != null) ? result.getVariations() : Empty;
	}

	@Override
	protected void setAttribute(String ns, String prefix, String name,
			String value) {
		if ("matchBreak".equals(name)) {
			this.matchBreak = XmlBoolean.valueOf(value);
		} else if ("priority".equals(name)) {
			// The priority is parsed with 0 given to Int32.parse as its default.
			this.priority = Int32.parse(value, 0);
		} else if ("debug".equals(name)) {
			this.debug = XmlBoolean.valueOf(value);
		} else {
			super.setAttribute(ns, prefix, name, value);
		}
	}
}
