// Stand-in for the maker's conformance Error: an expected error element of a test-case document.
package net.obsavex.xbrl.core.conformance;

public class Error extends AbstractElement {
}
