// Stand-in for the maker's xbrli:xbrl root element: facts, contexts, schemaRefs and the owner DTS.
package net.obsavex.xbrl.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNSAttribute;
import system.qizx.xdm.XdmNode;

public class XbrlInstance extends XdmElement {
    private TaxonomySet dts;

    public XbrlInstance(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
        super(prefix, localName, namespaceURI, ownerDoc);
    }

    public void addNamespace(XdmNSAttribute ns) {
        addAttribute(ns);
    }

    /** A new extended link:footnoteLink (not yet appended). */
    public FootnoteLink createFootnoteLink() {
        String prefix = getPrefixOfNamespace(QNameConstants.LINK);
        FootnoteLink link = (FootnoteLink) getOwnerDocument().createElement(prefix == null ? "link" : prefix,
                "footnoteLink", QNameConstants.LINK);
        XbrlDocument.setXlink(link, "type", "extended");
        return link;
    }

    /** The facts by concept name: the root's children, and with includeNested also the facts inside tuples. */
    public Map<QName, List<Fact>> getAllFacts(boolean includeNested) {
        Map<QName, List<Fact>> facts = new LinkedHashMap<QName, List<Fact>>();
        collectFacts(this, includeNested, facts);
        return facts;
    }

    private static void collectFacts(XdmNode parent, boolean nested, Map<QName, List<Fact>> facts) {
        for (XdmNode c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Fact) {
                QName name = IQName.get(c.getNamespaceURI(), c.getLocalName());
                List<Fact> list = facts.get(name);
                if (list == null) {
                    list = new ArrayList<Fact>();
                    facts.put(name, list);
                }
                list.add((Fact) c);
                if (nested) {
                    collectFacts(c, true, facts);
                }
            }
        }
    }

    @Override
    public XbrlDocument getOwnerDocument() {
        return (XbrlDocument) super.getOwnerDocument();
    }

    public TaxonomySet getOwnerDTS() {
        return dts != null ? dts : getOwnerDocument().getSchemas();
    }

    public void setOwnerDTS(TaxonomySet dts) {
        this.dts = dts;
    }

    /** Sets an attribute given by its prefixed name ("xsi:..." is bound to XML Schema instance when undeclared). */
    public void setAttribute(String qualifiedName, String value) {
        int colon = qualifiedName.indexOf(':');
        String prefix = colon < 0 ? "" : qualifiedName.substring(0, colon);
        String ns = colon < 0 ? "" : getNamespaceOfPrefix(prefix);
        if (ns == null && "xsi".equals(prefix)) {
            ns = QNameConstants.XSI;
            addNamespace(getOwnerDocument().createNSAttribute(prefix, ns));
        }
        XbrlDocument.setAttribute(this, prefix, qualifiedName.substring(colon + 1), ns, value);
    }
}
