// Stand-in for the maker's conformance CommonElement: any other element of a test-case document.
package net.obsavex.xbrl.core.conformance;

public class CommonElement extends AbstractElement {
    public CommonElement(String localName, String namespaceURI) {
        super(localName);
    }
}
