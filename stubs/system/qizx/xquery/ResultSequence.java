// Stand-in for the maker's qizx ResultSequence: a list of items one adds to, read with a cursor;
// as an Item it stands for its current item (the first one before iterating).
package system.qizx.xquery;

import java.util.ArrayList;
import java.util.List;

import system.qizx.api.EvaluationException;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.ItemType;
import system.qizx.api.Node;

public class ResultSequence implements ItemSequence {
    private final List<Item> items = new ArrayList<Item>();
    private int position = -1;

    public ResultSequence() {
    }

    public void addItem(Item item) {
        if (item != null)
            items.add(item);
    }

    public boolean moveToNextItem() {
        if (position + 1 < items.size()) {
            position++;
            return true;
        }
        position = items.size();
        return false;
    }

    public Item getCurrentItem() {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void moveTo(long pos) {
        position = (int) Math.min(Math.max(pos, 0), items.size()) - 1;
    }

    private Item current() {
        Item item = getCurrentItem();
        return item != null || items.isEmpty() ? item : items.get(0);
    }

    public boolean isNode() {
        Item item = current();
        return item != null && item.isNode();
    }

    public Node getNode() {
        Item item = current();
        return item == null ? null : item.getNode();
    }

    public Object getObject() {
        Item item = current();
        return item == null ? null : item.getObject();
    }

    public String getString() {
        Item item = current();
        return item == null ? "" : item.getString();
    }

    public ItemType getType() {
        Item item = current();
        return item == null ? XQItemType.ANY : item.getType();
    }

    /** The string values of the items, space-separated, between double quotes (e.g. "v" for one item v). */
    public String toString(int options) throws EvaluationException {
        return "\"" + this + "\"";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Item item : items) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(item.getString());
        }
        return sb.toString();
    }
}
