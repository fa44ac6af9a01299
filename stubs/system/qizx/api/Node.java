// Stand-in for the maker's qizx Node: an item that is a node of a document.
package system.qizx.api;

public interface Node extends Item {
    /** 1 = document, 2 = element, 3 = attribute, 4 = namespace, 5 = text, 6 = comment */
    int getNodeNature();
}
