// Stand-in for the maker's qizx SingleDouble: one xs:double item.
package system.qizx.xquery.dt;

import system.qizx.xquery.XQItemType;
import system.qizx.xquery.XQValue;

public class SingleDouble extends XQValue {
    private final double value;

    public SingleDouble(double value) {
        this.value = value;
    }

    public Object getObject() {
        return value;
    }

    /** XPath's string form of the double (Saxon's). */
    public String getString() {
        return new net.sf.saxon.s9api.XdmAtomicValue(value).getStringValue();
    }

    public XQItemType getItemType() {
        return XQItemType.DOUBLE;
    }
}
