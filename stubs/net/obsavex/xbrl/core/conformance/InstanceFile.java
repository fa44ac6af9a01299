// Stand-in for the maker's conformance InstanceFile: an instance file entry of a test-case document.
package net.obsavex.xbrl.core.conformance;

public class InstanceFile extends AbstractElement {
}
