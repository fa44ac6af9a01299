// Stand-in for the maker's XBRL document: an XdmDocument whose root is an XbrlInstance; its element factory
// makes the XBRL element classes (instance, context, schemaRef, footnote link pieces, facts).
package net.obsavex.xbrl.core;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamException;

import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNSAttribute;
import system.qizx.xdm.XdmNode;
import system.qizx.xdm.XdmText;
import system.xml.NameTable;

public class XbrlDocument extends XdmDocument {
    private final String baseURI;
    private TaxonomySet schemas;

    public XbrlDocument(String baseURI, NameTable nameTable) {
        this.baseURI = baseURI;
    }

    @Override
    public XdmElement createElement(String prefix, String localName, String namespaceURI) {
        if (QNameConstants.XBRLI.equals(namespaceURI)) {
            switch (localName) {
            case "xbrl":
                return new XbrlInstance(prefix, localName, namespaceURI, this);
            case "context":
                return new Context(prefix, localName, namespaceURI, this);
            case "identifier":
                return new Identifier(prefix, localName, namespaceURI, this);
            case "period":
                return new Period(prefix, localName, namespaceURI, this);
            default:
                return super.createElement(prefix, localName, namespaceURI);
            }
        }
        if (QNameConstants.LINK.equals(namespaceURI)) {
            switch (localName) {
            case "schemaRef":
                return new SchemaRef(prefix, localName, namespaceURI, this);
            case "footnoteLink":
                return new FootnoteLink(prefix, localName, namespaceURI, this);
            case "loc":
                return new Loc(prefix, localName, namespaceURI, this);
            case "footnote":
                return new Footnote(prefix, localName, namespaceURI, this);
            case "footnoteArc":
                return new Arc(prefix, localName, namespaceURI, this);
            default:
                return super.createElement(prefix, localName, namespaceURI);
            }
        }
        if (namespaceURI == null || namespaceURI.isEmpty() || QNameConstants.XLINK.equals(namespaceURI)
                || QNameConstants.XBRLDI.equals(namespaceURI) || "http://www.w3.org/1999/xhtml".equals(namespaceURI)) {
            return super.createElement(prefix, localName, namespaceURI);
        }
        return new Fact(prefix, localName, namespaceURI, this);
    }

    /** Reads the instance without the whitespace-only text between elements (footnote content is kept as written). */
    @Override
    public void load(InputStream in) throws XMLStreamException {
        super.load(in);
        dropIndentation(this);
    }

    private static void dropIndentation(XdmNode node) {
        boolean elementOnly = false;
        for (XdmNode c = node.getFirstChild(); c != null; c = c.getNextSibling())
            elementOnly |= c instanceof XdmElement;
        for (XdmNode c = node.getFirstChild(), next; c != null; c = next) {
            next = c.getNextSibling();
            if (elementOnly && c instanceof XdmText && c.getInnerText().trim().isEmpty())
                node.removeChild(c);
            else if (c instanceof XdmElement && !(c instanceof Footnote))
                dropIndentation(c);
        }
    }

    public XbrlInstance createXbrlInstance() {
        XbrlInstance instance = (XbrlInstance) createElement("xbrli", "xbrl", QNameConstants.XBRLI);
        instance.addNamespace(createNSAttribute("xbrli", QNameConstants.XBRLI));
        return instance;
    }

    public XdmNSAttribute createNSAttribute(String prefix, String namespaceURI) {
        XdmNSAttribute ns = prefix == null || prefix.isEmpty()
                ? new XdmNSAttribute("", XMLConstants.XMLNS_ATTRIBUTE, namespaceURI, this)
                : new XdmNSAttribute(XMLConstants.XMLNS_ATTRIBUTE, prefix, namespaceURI, this);
        ns.setInnerText(namespaceURI);
        return ns;
    }

    /** A new element, with the prefix the document element has for its namespace. */
    public XdmElement createElement(String localName, String namespaceURI) {
        XdmElement root = getDocumentElement();
        String prefix = root == null ? null : root.getPrefixOfNamespace(namespaceURI);
        return createElement(prefix == null ? "" : prefix, localName, namespaceURI);
    }

    public String getBaseURI() {
        return baseURI;
    }

    /** The element whose id attribute has this value, or null. */
    public XdmElement getElementById(String id) {
        return findById(this, id);
    }

    private static XdmElement findById(XdmNode node, String id) {
        for (XdmNode c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof XdmElement) {
                if (id.equals(((XdmElement) c).getAttributeValue("id"))) {
                    return (XdmElement) c;
                }
                XdmElement found = findById(c, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public TaxonomySet getSchemas() {
        return schemas;
    }

    public void setSchemas(TaxonomySet dts) {
        this.schemas = dts;
    }

    /** Sets (or replaces) an attribute of the element. */
    static void setAttribute(XdmElement element, String prefix, String localName, String namespaceURI, String value) {
        XdmAttribute attr = element.getOwnerDocument().createAttribute(prefix, localName, namespaceURI);
        attr.setInnerText(value);
        element.addAttribute(attr);
    }

    static void setXlink(XdmElement element, String localName, String value) {
        setAttribute(element, "xlink", localName, QNameConstants.XLINK, value);
    }

    static String getXlink(XdmElement element, String localName) {
        return element.getAttributeValue(system.qizx.xdm.IQName.get(QNameConstants.XLINK, localName));
    }
}
