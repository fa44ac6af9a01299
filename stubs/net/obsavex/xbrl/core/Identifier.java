// Stand-in for the maker's xbrli:identifier element of a context's entity.
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class Identifier extends XdmElement {
    public Identifier(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
        super(prefix, localName, namespaceURI, ownerDoc);
    }

    public void setScheme(String scheme) {
        XbrlDocument.setAttribute(this, "", "scheme", "", scheme);
    }
}
