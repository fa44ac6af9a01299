// Stand-in for the maker's conformance AbstractNode: a node of a test-case (rule) document tree.
package net.obsavex.xbrl.core.conformance;

import java.util.List;

public abstract class AbstractNode {
    AbstractElement parent;

    public AbstractElement getParent() {
        return parent;
    }

    /** The child nodes, or null when there are none. */
    public List<AbstractNode> getChildren() {
        return null;
    }

    public abstract String getInnerText();
}
