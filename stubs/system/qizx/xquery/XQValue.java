// Stand-in for the maker's qizx XQValue: base of the value classes (atomic items and node arrays).
package system.qizx.xquery;

import system.qizx.api.ItemType;
import system.qizx.api.Node;

public abstract class XQValue implements XQItem {
    public boolean isNode() {
        return false;
    }

    public Node getNode() {
        return null;
    }

    public String getString() {
        Object value = getObject();
        return value == null ? "" : value.toString();
    }

    public ItemType getType() {
        return getItemType();
    }

    @Override
    public String toString() {
        return getString();
    }
}
