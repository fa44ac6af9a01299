// Stand-in for the maker's qizx SingleFloat: one xs:float item.
package system.qizx.xquery.dt;

import system.qizx.xquery.XQItemType;
import system.qizx.xquery.XQValue;

public class SingleFloat extends XQValue {
    private final float value;

    public SingleFloat(float value) {
        this.value = value;
    }

    public Object getObject() {
        return value;
    }

    /** XPath's string form of the float (Saxon's). */
    public String getString() {
        return new net.sf.saxon.s9api.XdmAtomicValue(value).getStringValue();
    }

    public XQItemType getItemType() {
        return XQItemType.FLOAT;
    }
}
