// Stand-in for the maker's qizx SingleString: one xs:string item.
package system.qizx.xquery.dt;

import system.qizx.xquery.XQItemType;
import system.qizx.xquery.XQValue;

public class SingleString extends XQValue {
    private final String value;

    public SingleString(String value) {
        this.value = value == null ? "" : value;
    }

    public Object getObject() {
        return value;
    }

    public XQItemType getItemType() {
        return XQItemType.STRING;
    }
}
