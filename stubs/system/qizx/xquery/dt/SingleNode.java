// Stand-in for the maker's qizx SingleNode: a node item, over a stand-in DOM node or a node of a Saxon tree
// (the nodes an XPath evaluation returns).
package system.qizx.xquery.dt;

import net.sf.saxon.s9api.XdmNode;

import system.qizx.api.Node;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.XQValue;

public class SingleNode extends XQValue implements Node {
    private final Node node;
    private final XdmNode saxonNode;

    public SingleNode(Node node) {
        this.node = node;
        this.saxonNode = null;
    }

    public SingleNode(XdmNode saxonNode) {
        this.node = null;
        this.saxonNode = saxonNode;
    }

    /** The Saxon node, when the item is one. */
    public XdmNode getSaxonNode() {
        return saxonNode;
    }

    public boolean isNode() {
        return true;
    }

    public Node getNode() {
        return node != null ? node : this;
    }

    public Object getObject() {
        return node != null ? node : saxonNode;
    }

    public String getString() {
        return node != null ? node.getString() : saxonNode.getStringValue();
    }

    public int getNodeNature() {
        if (node != null)
            return node.getNodeNature();
        switch (saxonNode.getNodeKind()) {
        case DOCUMENT:
            return 1;
        case ELEMENT:
            return 2;
        case ATTRIBUTE:
            return 3;
        case NAMESPACE:
            return 4;
        case TEXT:
            return 5;
        case COMMENT:
            return 6;
        default:
            return 7;
        }
    }

    public XQItemType getItemType() {
        return XQItemType.NODE;
    }
}
