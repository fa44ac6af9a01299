// Stand-in for the maker's conformance Result: a variation's result element of a test-case document.
package net.obsavex.xbrl.core.conformance;

public class Result extends AbstractElement {
}
