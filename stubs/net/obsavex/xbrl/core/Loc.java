// Stand-in for the maker's link:loc element (an XLink locator pointing at a fact).
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class Loc extends XdmElement {
    public Loc(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
        super(prefix, localName, namespaceURI, ownerDoc);
    }

    public String getLabel() {
        return XbrlDocument.getXlink(this, "label");
    }
}
