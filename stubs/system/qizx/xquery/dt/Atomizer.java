// Stand-in for the maker's qizx Atomizer: the atomic value of a node (its string value; nodes are untyped).
package system.qizx.xquery.dt;

import system.qizx.api.Node;

public class Atomizer {
    public static Object toAtomValue(Node node) {
        return node == null ? null : node.getString();
    }
}
