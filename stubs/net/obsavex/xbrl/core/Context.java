// Stand-in for the maker's xbrli:context element: entity identifier and period.
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class Context extends XdmElement {
    public Context(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
        super(prefix, localName, namespaceURI, ownerDoc);
    }

    /** The xbrli:identifier of the entity, or null. */
    public Identifier getIdentifier() {
        return find(this, Identifier.class);
    }

    public String getIdentifierValue() {
        Identifier id = getIdentifier();
        return id == null ? null : id.getInnerText().trim();
    }

    /** The xbrli:period, or null. */
    public Period getPeriodDuration() {
        return find(this, Period.class);
    }

    static <T> T find(XdmNode parent, Class<T> type) {
        for (XdmNode c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            T found = c.isElement() ? find(c, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
