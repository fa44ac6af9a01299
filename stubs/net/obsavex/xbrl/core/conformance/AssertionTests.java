// Stand-in for the maker's conformance AssertionTests: an assertionTests element of a test-case document.
package net.obsavex.xbrl.core.conformance;

public class AssertionTests extends AbstractElement {
}
