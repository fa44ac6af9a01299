// Stand-in for the maker's qizx ArraySequence: a sequence over an array of nodes, read with next()/getNode().
package system.qizx.xquery.dt;

import system.qizx.api.Node;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.XQValue;

public class ArraySequence extends XQValue {
    private final Node[] items;
    private final int size;
    private int position = -1;

    public ArraySequence(Node[] items, int size) {
        this.items = items;
        this.size = size;
    }

    public boolean next() {
        if (position + 1 < size) {
            position++;
            return true;
        }
        position = size;
        return false;
    }

    /** The current node (the first one before next() is called). */
    public Node getNode() {
        if (position >= 0 && position < size)
            return items[position];
        return size > 0 ? items[0] : null;
    }

    public void reset() {
        position = -1;
    }

    public boolean isNode() {
        return getNode() != null;
    }

    public Object getObject() {
        return getNode();
    }

    public String getString() {
        Node node = getNode();
        return node == null ? "" : node.getString();
    }

    public XQItemType getItemType() {
        return XQItemType.NODE;
    }
}
