// Stand-in for the maker's link:footnote element (an XLink resource holding the footnote text).
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class Footnote extends XdmElement {
    public Footnote(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
        super(prefix, localName, namespaceURI, ownerDoc);
    }

    public String getLabel() {
        return XbrlDocument.getXlink(this, "label");
    }

    public void setRole(String role) {
        XbrlDocument.setXlink(this, "role", role);
    }
}
