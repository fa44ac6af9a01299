// Stand-in for the maker's conformance Parameter: a variation parameter (name, value expression, data type).
package net.obsavex.xbrl.core.conformance;

import system.qizx.api.QName;
import system.qizx.xdm.XQName;

public class Parameter extends AbstractElement {
    protected String _name;
    protected String _value;
    protected String _datatype;

    @Override
    protected void setAttribute(String namespaceURI, String prefix, String localName, String value) {
        if ("name".equals(localName))
            _name = value;
        else if ("value".equals(localName))
            _value = value;
        else if ("dataType".equals(localName))
            _datatype = value;
        else
            super.setAttribute(namespaceURI, prefix, localName, value);
    }

    public String getName() {
        return _name;
    }

    public String getValueExpression() {
        return _value;
    }

    public String getDataTypeAsString() {
        return _datatype;
    }

    /** A QName from "prefix:local" (or "local", in the default namespace) resolved through this element's namespaces. */
    protected QName parseQName(String text) {
        if (text == null || text.isEmpty())
            return null;
        int colon = text.indexOf(':');
        String prefix = colon == -1 ? "" : text.substring(0, colon);
        String ns = getNamespaceOfPrefix(prefix);
        return XQName.get(ns == null ? "" : ns, text.substring(colon + 1), prefix);
    }
}
