/*
 * Configuration element that holds an assertion's name, assertionId and title, filled from the
 * matching XML attributes or from the setters.
 */
package net.obsavex.recognizer;

import net.obsavex.xbrl.core.conformance.AbstractElement;

public class RecAssertion extends AbstractElement {

	public RecAssertion() {
		super();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAssertionId() {
		return assertionId;
	}

	public void setAssertionId(String assertionId) {
		this.assertionId = assertionId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	protected void setAttribute(String ns, String p, String l, String v) {
		// Any other attribute is ignored rather than passed on to the superclass.
		if ("name".equals(l))
			this.name = v;
		else if ("assertionId".equals(l))
			this.assertionId = v;
		else if ("title".equals(l))
			this.title = v;
	}
	private String name;
	private String assertionId;
	private String title;

}
