// Stand-in for the maker's qizx SingleWrappedObject: an item wrapping any Java object.
package system.qizx.xquery.dt;

import system.qizx.xquery.XQItemType;
import system.qizx.xquery.XQValue;

public class SingleWrappedObject extends XQValue {
    private final Object value;

    public SingleWrappedObject(Object value) {
        this.value = value;
    }

    public Object getObject() {
        return value;
    }

    public XQItemType getItemType() {
        return XQItemType.OBJECT;
    }
}
