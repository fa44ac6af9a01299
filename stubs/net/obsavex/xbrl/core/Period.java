// Stand-in for the maker's xbrli:period element: its value is the instant, or the end date (null for forever).
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class Period extends XdmElement {
    public Period(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
        super(prefix, localName, namespaceURI, ownerDoc);
    }

    public Object getValue() {
        String end = null;
        for (XdmElement e : elements()) {
            if ("instant".equals(e.getLocalName())) {
                return e.getInnerText().trim();
            }
            if ("endDate".equals(e.getLocalName())) {
                end = e.getInnerText().trim();
            }
        }
        return end;
    }
}
