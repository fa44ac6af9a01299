// Stand-in for the maker's qizx SingleInteger: one xs:integer item (a long).
package system.qizx.xquery.dt;

import system.qizx.xquery.XQItemType;
import system.qizx.xquery.XQValue;

public class SingleInteger extends XQValue {
    private final long value;

    public SingleInteger(long value) {
        this.value = value;
    }

    public Object getObject() {
        return value;
    }

    public XQItemType getItemType() {
        return XQItemType.INTEGER;
    }
}
