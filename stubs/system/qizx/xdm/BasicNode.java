// Stand-in for the maker's qizx BasicNode: base of the document-model nodes, a node seen as an XPath item.
package system.qizx.xdm;

import system.qizx.api.ItemType;
import system.qizx.api.Node;

public abstract class BasicNode implements Node {
    public boolean isNode() {
        return true;
    }

    public Node getNode() {
        return this;
    }

    public Object getObject() {
        return this;
    }

    public ItemType getType() {
        return null;
    }
}
