// Stand-in for the maker's XBRL concept: a top-level xs:element of a DTS schema (name, type, period type).
package net.obsavex.xbrl.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import system.qizx.api.QName;

public class XbrlConcept {
    private static final Set<String> NUMERIC_TYPES = new HashSet<String>(Arrays.asList("decimalItemType",
            "floatItemType", "doubleItemType", "integerItemType", "nonPositiveIntegerItemType",
            "negativeIntegerItemType", "longItemType", "intItemType", "shortItemType", "byteItemType",
            "nonNegativeIntegerItemType", "unsignedLongItemType", "unsignedIntItemType", "unsignedShortItemType",
            "unsignedByteItemType", "positiveIntegerItemType", "monetaryItemType", "sharesItemType",
            "pureItemType", "fractionItemType"));

    private final TaxonomySet dts;
    private final QName qname;
    private final QName typeName;
    private final PeriodType periodType;

    XbrlConcept(TaxonomySet dts, QName qname, QName typeName, PeriodType periodType) {
        this.dts = dts;
        this.qname = qname;
        this.typeName = typeName;
        this.periodType = periodType;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    /** The name, with the prefix its schema declares for the target namespace. */
    public QName getQName() {
        return qname;
    }

    public QName getSchemaTypeName() {
        return typeName;
    }

    public boolean isMonetaryItem() {
        return derivesFrom(QNameConstants.XBRLI, "monetaryItemType");
    }

    public boolean isSimpleNumeric() {
        for (QName t = typeName; t != null; t = dts.getBaseType(t)) {
            if (QNameConstants.DTR_NUMERIC.equals(t.getNamespaceURI())
                    || QNameConstants.XBRLI.equals(t.getNamespaceURI()) && NUMERIC_TYPES.contains(t.getLocalPart())) {
                return true;
            }
        }
        return false;
    }

    public boolean isTypeOf(ConceptType type) {
        switch (type) {
        case GYearItem:
            return derivesFrom(QNameConstants.XBRLI, "gYearItemType");
        case DateItem:
            return derivesFrom(QNameConstants.XBRLI, "dateItemType");
        default:
            return derivesFrom(QNameConstants.XBRLI, "dateTimeItemType");
        }
    }

    /** True when the type is the named one, or derives from it through the DTS's own type definitions. */
    private boolean derivesFrom(String ns, String local) {
        for (QName t = typeName; t != null; t = dts.getBaseType(t)) {
            if (ns.equals(t.getNamespaceURI()) && local.equals(t.getLocalPart())) {
                return true;
            }
        }
        return false;
    }
}
