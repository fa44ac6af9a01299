// Stand-in for the maker's conformance Variation: a test-case variation with its data and result children.
package net.obsavex.xbrl.core.conformance;

public class Variation extends AbstractElement {
    public Data getData() {
        return child(Data.class);
    }

    public Result getResult() {
        return child(Result.class);
    }

    private <T> T child(Class<T> type) {
        if (getChildren() != null) {
            for (AbstractNode node : getChildren()) {
                if (type.isInstance(node))
                    return type.cast(node);
            }
        }
        return null;
    }
}
