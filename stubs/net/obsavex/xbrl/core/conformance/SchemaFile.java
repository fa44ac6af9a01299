// Stand-in for the maker's conformance SchemaFile: a schema file entry of a test-case document.
package net.obsavex.xbrl.core.conformance;

public class SchemaFile extends AbstractElement {
}
