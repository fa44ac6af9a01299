// Stand-in for the maker's XBRL fact: an instance element outside the xbrli/link/xlink/xbrldi namespaces;
// its concept comes from the owner DTS, its context from contextRef.
package net.obsavex.xbrl.core;

import system.qizx.api.Node;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class Fact extends XdmElement {
    public Fact(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
        super(prefix, localName, namespaceURI, ownerDoc);
    }

    public int getAttributeCount() {
        Node[] attrs = getAttributes();
        return attrs == null ? 0 : attrs.length;
    }

    public XbrlConcept getConcept() {
        TaxonomySet dts = getOwnerDocument().getSchemas();
        if (dts == null && getXbrlInstance() != null) {
            dts = getXbrlInstance().getOwnerDTS();
        }
        return dts == null ? null : dts.getConcept(IQName.get(getNamespaceURI(), getLocalName()));
    }

    /** The context its contextRef names in the instance, or null. */
    public Context getContext() {
        String ref = getAttributeValue("contextRef");
        XbrlInstance instance = getXbrlInstance();
        if (ref == null || instance == null) {
            return null;
        }
        for (XdmNode c = instance.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Context && ref.trim().equals(((Context) c).getAttributeValue("id"))) {
                return (Context) c;
            }
        }
        return null;
    }

    public String getDecimals() {
        return getAttributeValue("decimals");
    }

    public void setDecimals(String decimals) {
        XbrlDocument.setAttribute(this, "", "decimals", "", decimals);
    }

    public String getId() {
        return getAttributeValue("id");
    }

    public void setId(String id) {
        XbrlDocument.setAttribute(this, "", "id", "", id);
    }

    @Override
    public XbrlDocument getOwnerDocument() {
        return (XbrlDocument) super.getOwnerDocument();
    }

    /** The instance holding the fact (also through tuples), or null when it is not in one. */
    public XbrlInstance getXbrlInstance() {
        XdmElement e = getParent();
        while (e != null && !(e instanceof XbrlInstance)) {
            e = e.getParent();
        }
        return (XbrlInstance) e;
    }
}
