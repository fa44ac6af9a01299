// Stand-in for the maker's qizx Item: one item of an XPath result (a node or an atomic value).
package system.qizx.api;

public interface Item {
    boolean isNode() throws QizxException;

    Node getNode() throws QizxException;

    Object getObject() throws QizxException;

    String getString() throws EvaluationException;

    ItemType getType();
}
