// Stand-in for the maker's conformance LinkbaseFile: a linkbase file entry of a test-case document.
package net.obsavex.xbrl.core.conformance;

public class LinkbaseFile extends AbstractElement {
}
