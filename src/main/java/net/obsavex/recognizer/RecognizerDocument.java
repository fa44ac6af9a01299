/*
 * A TestCaseDocument whose root element can be assigned only by code in this package, through
 * setRootElement.
 */
package net.obsavex.recognizer;

import net.obsavex.xbrl.core.conformance.AbstractElement;
import net.obsavex.xbrl.core.conformance.TestCaseDocument;

public class RecognizerDocument extends TestCaseDocument {
	public RecognizerDocument(String baseURI) {
		super(baseURI);
	}

	void setRootElement(AbstractElement root) {
		super.setDocumentElement(root);
	}
}
