// Stand-in for the maker's XQuery helpers: the variables an expression references, and XPath's effective boolean value.
package net.obsavex.xbrl.core.extensions;

import java.util.ArrayList;
import java.util.Iterator;

import system.qizx.api.EvaluationException;
import system.qizx.api.Expression;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.xdm.XQName;

public class XQueryExtensions {
    public static ArrayList<QName> GetVariables(Expression expr) {
        ArrayList<QName> names = new ArrayList<QName>();
        Iterator<net.sf.saxon.s9api.QName> it = expr.getExecutable().iterateExternalVariables();
        while (it.hasNext()) {
            net.sf.saxon.s9api.QName name = it.next();
            names.add(XQName.get(name.getNamespaceURI(), name.getLocalName(), name.getPrefix()));
        }
        return names;
    }

    /** XPath's effective boolean value: false for the empty sequence, true when the first item is a node, else
     *  the value of a single boolean, string (not empty) or number (not zero nor NaN). */
    public static boolean IsEffectiveBoolean(ItemSequence seq) {
        if (seq == null)
            return false;
        seq.moveTo(0);
        try {
            if (!seq.moveToNextItem())
                return false;
            Item first = seq.getCurrentItem();
            if (first.isNode())
                return true;
            if (seq.moveToNextItem())
                throw new EvaluationException("FORG0006: effective boolean value of a sequence of several atomic values");
            Object value = first.getObject();
            if (value instanceof Boolean)
                return (Boolean) value;
            if (value instanceof String)
                return !((String) value).isEmpty();
            if (value instanceof Double || value instanceof Float)
                return ((Number) value).doubleValue() != 0 && !Double.isNaN(((Number) value).doubleValue());
            if (value instanceof Number)
                return ((Number) value).doubleValue() != 0;
            throw new EvaluationException("FORG0006: no effective boolean value for " + first.getType());
        } finally {
            seq.moveTo(0);
        }
    }
}
