// Stand-in for the maker's link:schemaRef element (xlink:href names the schema).
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class SchemaRef extends XdmElement {
    public SchemaRef(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
        super(prefix, localName, namespaceURI, ownerDoc);
    }

    public String getHref() {
        return XbrlDocument.getXlink(this, "href");
    }

    public void setHref(String href) {
        XbrlDocument.setXlink(this, "href", href);
    }
}
