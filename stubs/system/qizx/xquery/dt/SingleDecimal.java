// Stand-in for the maker's qizx SingleDecimal: one xs:decimal item.
package system.qizx.xquery.dt;

import java.math.BigDecimal;

import system.qizx.xquery.XQItemType;
import system.qizx.xquery.XQValue;

public class SingleDecimal extends XQValue {
    private final BigDecimal value;

    public SingleDecimal(BigDecimal value) {
        this.value = value;
    }

    public Object getObject() {
        return value;
    }

    /** XPath's canonical form: no exponent, no trailing zeros after the point. */
    public String getString() {
        return new net.sf.saxon.s9api.XdmAtomicValue(value).getStringValue();
    }

    public XQItemType getItemType() {
        return XQItemType.DECIMAL;
    }
}
