// Stand-in for the maker's XBRL footnote arc (link:footnoteArc): an XLink arc element with xlink:from / xlink:to.
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class Arc extends XdmElement {
    public Arc(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
        super(prefix, localName, namespaceURI, ownerDoc);
    }

    public void setFrom(String label) {
        XbrlDocument.setXlink(this, "from", label);
    }

    public void setTo(String label) {
        XbrlDocument.setXlink(this, "to", label);
    }
}
