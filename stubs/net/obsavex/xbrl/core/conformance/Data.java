// Stand-in for the maker's conformance Data: a variation's data element of a test-case document.
package net.obsavex.xbrl.core.conformance;

public class Data extends AbstractElement {
}
