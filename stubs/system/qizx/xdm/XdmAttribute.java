// Stand-in for the maker's qizx XdmAttribute: a named attribute value owned by an element.
package system.qizx.xdm;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;

public class XdmAttribute extends XdmNode {
    private String value = "";

    public XdmAttribute(CoreDataModel model, QName name) {
        super(name.getPrefix(), name.getLocalPart(), name.getNamespaceURI(), model == null ? null : model.getDocument());
    }

    public XdmAttribute(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
        super(prefix, localName, namespaceURI, ownerDoc);
    }

    public XdmNodeType getNodeType() {
        return XdmNodeType.Attribute;
    }

    @Override
    public String getInnerText() {
        return value;
    }

    @Override
    public void setInnerText(String text) {
        value = text == null ? "" : text;
    }

    /** A prefix for the namespace in scope at the owner element; never the default namespace's "". */
    public String getPrefixOfNamespace(String uri) {
        if (XMLConstants.XML_NS_URI.equals(uri)) {
            return XMLConstants.XML_NS_PREFIX;
        }
        return parent instanceof XdmElement ? ((XdmElement) parent).findPrefix(uri, false) : null;
    }

    @Override
    public void writeTo(XMLStreamWriter w) throws XMLStreamException {
        if (namespaceURI.isEmpty()) {
            w.writeAttribute(localName, value);
            return;
        }
        String p = prefix;
        if (p.isEmpty()) {
            p = getPrefixOfNamespace(namespaceURI);
        }
        if (p == null || p.isEmpty()) {
            p = w.getPrefix(namespaceURI);
        }
        if (p == null || p.isEmpty()) {
            int i = 1;
            do {
                p = "ns" + i++;
            } while (!XdmElement.boundNamespace(w, p).isEmpty());
        }
        if (!XMLConstants.XML_NS_PREFIX.equals(p) && !namespaceURI.equals(XdmElement.boundNamespace(w, p))) {
            w.writeNamespace(p, namespaceURI);
        }
        w.writeAttribute(p, namespaceURI, localName, value);
    }
}
