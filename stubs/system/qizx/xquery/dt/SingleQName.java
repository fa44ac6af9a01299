// Stand-in for the maker's qizx SingleQName: one xs:QName item.
package system.qizx.xquery.dt;

import system.qizx.api.QName;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.XQValue;

public class SingleQName extends XQValue {
    private final QName name;

    public SingleQName(QName name) {
        this.name = name;
    }

    public Object getObject() {
        return name;
    }

    /** prefix:local when the name has a prefix, else the local name. */
    public String getString() {
        String prefix = name.getPrefix();
        return prefix == null || prefix.isEmpty() ? name.getLocalPart() : prefix + ":" + name.getLocalPart();
    }

    public XQItemType getItemType() {
        return XQItemType.QNAME;
    }
}
