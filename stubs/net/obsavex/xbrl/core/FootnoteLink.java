// Stand-in for the maker's link:footnoteLink element: makes its locators, footnotes and arcs (not appended).
package net.obsavex.xbrl.core;

import javax.xml.XMLConstants;

import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class FootnoteLink extends XdmElement {
    public FootnoteLink(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
        super(prefix, localName, namespaceURI, ownerDoc);
    }

    public void setRole(String role) {
        XbrlDocument.setXlink(this, "role", role);
    }

    /** A locator of the fact (href "#id"), labelled "loc_" + id. */
    public Loc createLoc(Fact fact, String id) {
        Loc loc = (Loc) getOwnerDocument().createElement(getPrefix(), "loc", QNameConstants.LINK);
        XbrlDocument.setXlink(loc, "type", "locator");
        XbrlDocument.setXlink(loc, "href", "#" + id);
        XbrlDocument.setXlink(loc, "label", "loc_" + id);
        return loc;
    }

    public Footnote createFootnote(String label, String text, String lang) {
        Footnote footnote = (Footnote) getOwnerDocument().createElement(getPrefix(), "footnote", QNameConstants.LINK);
        XbrlDocument.setXlink(footnote, "type", "resource");
        XbrlDocument.setXlink(footnote, "label", label);
        XbrlDocument.setAttribute(footnote, XMLConstants.XML_NS_PREFIX, "lang", XMLConstants.XML_NS_URI, lang);
        footnote.setInnerText(text);
        return footnote;
    }

    public Arc createArc(QName arcElementName, String arcrole, String order) {
        Arc arc = (Arc) getOwnerDocument().createElement(getPrefix(), arcElementName.getLocalPart(),
                arcElementName.getNamespaceURI());
        XbrlDocument.setXlink(arc, "type", "arc");
        XbrlDocument.setXlink(arc, "arcrole", arcrole);
        XbrlDocument.setAttribute(arc, "", "order", "", order);
        return arc;
    }
}
