// Stand-in for the maker's qizx XdmDocument: a document read with StAX through overridable node factories, saved back.
package system.qizx.xdm;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;

import system.qizx.api.XdmNodeType;

public class XdmDocument extends XdmNode {
    private final CoreDataModel dataModel = new CoreDataModel(this);

    public XdmDocument() {
        super(null);
    }

    public XdmNodeType getNodeType() {
        return XdmNodeType.Document;
    }

    public CoreDataModel getDataModel() {
        return dataModel;
    }

    /** Makes every element of the document; subclasses return their own element classes. */
    public XdmElement createElement(String prefix, String localName, String namespaceURI) {
        return new XdmElement(prefix, localName, namespaceURI, this);
    }

    /** Makes every attribute; an xmlns or xmlns:p name gives a namespace declaration. */
    public XdmAttribute createAttribute(String prefix, String localName, String namespaceURI) {
        if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)
                || (XMLConstants.XMLNS_ATTRIBUTE.equals(localName) && (prefix == null || prefix.isEmpty()))) {
            return new XdmNSAttribute(prefix, localName, namespaceURI, this);
        }
        return new XdmAttribute(prefix, localName, namespaceURI, this);
    }

    public XdmElement getDocumentElement() {
        for (XdmNode c = firstChild; c != null; c = c.next) {
            if (c instanceof XdmElement) {
                return (XdmElement) c;
            }
        }
        return null;
    }

    /** Reads the XML of the stream into this document (text, elements, attributes, namespaces, comments). */
    public void load(InputStream in) throws XMLStreamException {
        XMLInputFactory factory = new WstxInputFactory();
        factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        XMLStreamReader r = factory.createXMLStreamReader(in);
        try {
            Deque<XdmNode> open = new ArrayDeque<XdmNode>();
            open.push(this);
            while (r.hasNext()) {
                int event = r.next();
                XdmNode top = open.peek();
                switch (event) {
                case XMLStreamConstants.START_ELEMENT:
                    XdmElement e = createElement(emptyIfNull(r.getPrefix()), r.getLocalName(),
                            emptyIfNull(r.getNamespaceURI()));
                    for (int i = 0; i < r.getNamespaceCount(); i++) {
                        String p = emptyIfNull(r.getNamespacePrefix(i));
                        XdmAttribute ns = p.isEmpty()
                                ? createAttribute("", XMLConstants.XMLNS_ATTRIBUTE, XMLConstants.XMLNS_ATTRIBUTE_NS_URI)
                                : createAttribute(XMLConstants.XMLNS_ATTRIBUTE, p, XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
                        ns.setInnerText(emptyIfNull(r.getNamespaceURI(i)));
                        e.addAttribute(ns);
                    }
                    for (int i = 0; i < r.getAttributeCount(); i++) {
                        XdmAttribute a = createAttribute(emptyIfNull(r.getAttributePrefix(i)),
                                r.getAttributeLocalName(i), emptyIfNull(r.getAttributeNamespace(i)));
                        a.setInnerText(r.getAttributeValue(i));
                        e.addAttribute(a);
                    }
                    top.appendChild(e);
                    open.push(e);
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    open.pop();
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.SPACE:
                    if (top != this) {
                        if (top.lastChild instanceof XdmText) {
                            XdmText t = (XdmText) top.lastChild;
                            t.setInnerText(t.getInnerText() + r.getText());
                        } else {
                            top.appendChild(new XdmText(this, r.getText()));
                        }
                    }
                    break;
                case XMLStreamConstants.COMMENT:
                    top.appendChild(new XdmComment(this, r.getText()));
                    break;
                default:
                    break;
                }
            }
        } finally {
            r.close();
        }
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /** Copies a node of any document into this one, through this document's factories. */
    public XdmNode importNode(XdmNode node, boolean deep) {
        XdmNode copy;
        if (node instanceof XdmElement) {
            XdmElement src = (XdmElement) node;
            XdmElement e = createElement(src.prefix, src.localName, src.namespaceURI);
            for (XdmNode a = src.getFirstNS(); a != null; a = a.next) {
                e.addAttribute((XdmAttribute) importNode(a, false));
            }
            for (XdmNode a = src.getFirstAttribute(); a != null; a = a.next) {
                e.addAttribute((XdmAttribute) importNode(a, false));
            }
            copy = e;
        } else if (node instanceof XdmAttribute) {
            copy = createAttribute(node.prefix, node.localName, node.namespaceURI);
            copy.setInnerText(node.getInnerText());
            return copy;
        } else if (node instanceof XdmText) {
            return new XdmText(this, node.getInnerText());
        } else if (node instanceof XdmComment) {
            return new XdmComment(this, node.getInnerText());
        } else {
            copy = new XdmDocument();
        }
        if (deep) {
            for (XdmNode c = node.firstChild; c != null; c = c.next) {
                copy.appendChild(importNode(c, true));
            }
        }
        return copy;
    }

    /** Writes the document's children (no XML declaration). */
    @Override
    public void writeTo(XMLStreamWriter w) throws XMLStreamException {
        writeChildren(w);
    }

    public void save(OutputStream out) throws IOException {
        try {
            XMLStreamWriter w = new WstxOutputFactory().createXMLStreamWriter(out, "UTF-8");
            w.writeStartDocument("UTF-8", "1.0");
            writeTo(w);
            w.writeEndDocument();
            w.close();
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void save(String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            save(out);
        }
    }
}
