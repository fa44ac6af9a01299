// Stand-in for the maker's qizx XdmNodeType: the kind of a document-model node.
package system.qizx.api;

public enum XdmNodeType {
    Document, Element, Attribute, Namespace, Text, Comment
}
