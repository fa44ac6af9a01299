/*
 * Checked exception for template errors, with an optional cause.
 */
package net.obsavex.idata.xml;

public class XmtException extends Exception {
	private static final long serialVersionUID = 1L;

	public XmtException(String message, Throwable cause) {
		super(message, cause);
	}

	public XmtException(String message) {
		super(message);
	}
}
