// Stand-in for the maker's qizx SingleBoolean: one xs:boolean item.
package system.qizx.xquery.dt;

import system.qizx.xquery.XQItemType;
import system.qizx.xquery.XQValue;

public class SingleBoolean extends XQValue {
    private final boolean value;

    public SingleBoolean(boolean value) {
        this.value = value;
    }

    public Object getObject() {
        return value;
    }

    public XQItemType getItemType() {
        return XQItemType.BOOLEAN;
    }
}
