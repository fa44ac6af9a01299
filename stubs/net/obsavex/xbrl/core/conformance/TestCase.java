// Stand-in for the maker's conformance TestCase: the testcase element of a test-case document.
package net.obsavex.xbrl.core.conformance;

public class TestCase extends AbstractElement {
}
