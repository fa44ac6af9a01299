// Stand-in for the maker's qizx XQItem: an item that knows its XQuery item type.
package system.qizx.xquery;

import system.qizx.api.Item;

public interface XQItem extends Item {
    XQItemType getItemType();
}
