// Stand-in for the maker's qizx XdmElement: an element with its attributes and namespace declarations in own chains.
package system.qizx.xdm;

import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;

public class XdmElement extends XdmNode {
    private XdmAttribute firstAttribute;
    private XdmAttribute firstNS;

    public XdmElement(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
        super(prefix, localName, namespaceURI, ownerDoc);
    }

    public XdmNodeType getNodeType() {
        return XdmNodeType.Element;
    }

    @Override
    public boolean isElement() {
        return true;
    }

    public XdmAttribute getFirstAttribute() {
        return firstAttribute;
    }

    /** The first namespace declaration (an XdmNSAttribute); the others follow as its siblings. */
    public XdmNode getFirstNS() {
        return firstNS;
    }

    /** Adds an attribute or a namespace declaration, replacing one of the same name; moves it from its old element. */
    public void addAttribute(XdmAttribute attr) {
        if (attr.parent instanceof XdmElement) {
            ((XdmElement) attr.parent).removeAttributeNode(attr);
        }
        boolean ns = attr instanceof XdmNSAttribute;
        XdmAttribute last = null;
        for (XdmAttribute a = ns ? firstNS : firstAttribute; a != null; a = (XdmAttribute) a.next) {
            if (a.getLocalName().equals(attr.getLocalName()) && a.getNamespaceURI().equals(attr.getNamespaceURI())) {
                removeAttributeNode(a);
                addAttribute(attr);
                return;
            }
            last = a;
        }
        attr.parent = this;
        attr.previous = last;
        attr.next = null;
        if (last != null) {
            last.next = attr;
        } else if (ns) {
            firstNS = attr;
        } else {
            firstAttribute = attr;
        }
    }

    /** Unlinks the attribute (or namespace declaration); its next sibling stays readable. */
    public void removeAttributeNode(XdmAttribute attr) {
        if (attr.parent != this) {
            return;
        }
        if (attr.previous != null) {
            attr.previous.next = attr.next;
        } else if (attr == firstNS) {
            firstNS = (XdmAttribute) attr.next;
        } else if (attr == firstAttribute) {
            firstAttribute = (XdmAttribute) attr.next;
        }
        if (attr.next != null) {
            attr.next.previous = attr.previous;
        }
        attr.parent = null;
        attr.previous = null;
    }

    @Override
    public Node[] getAttributes() {
        if (firstAttribute == null) {
            return null;
        }
        List<Node> list = new ArrayList<Node>();
        for (XdmNode a = firstAttribute; a != null; a = a.next) {
            list.add(a);
        }
        return list.toArray(new Node[list.size()]);
    }

    /** The value of the attribute without namespace of this local name; null when absent. */
    public String getAttributeValue(String localName) {
        for (XdmNode a = firstAttribute; a != null; a = a.next) {
            if (a.namespaceURI.isEmpty() && a.localName.equals(localName)) {
                return a.getInnerText();
            }
        }
        return null;
    }

    public String getAttributeValue(QName name) {
        for (XdmNode a = firstAttribute; a != null; a = a.next) {
            if (a.namespaceURI.equals(name.getNamespaceURI()) && a.localName.equals(name.getLocalPart())) {
                return a.getInnerText();
            }
        }
        return null;
    }

    /** The child elements. */
    public XdmElement[] elements() {
        List<XdmElement> list = new ArrayList<XdmElement>();
        for (XdmNode c = firstChild; c != null; c = c.next) {
            if (c instanceof XdmElement) {
                list.add((XdmElement) c);
            }
        }
        return list.toArray(new XdmElement[list.size()]);
    }

    public String getImageKey() {
        return null;
    }

    public String getPrefixOfNamespace(String uri) {
        return findPrefix(uri, true);
    }

    /** Looks in the declarations of this element and its ancestors, then in the names they were made with. */
    String findPrefix(String uri, boolean allowDefault) {
        if (XMLConstants.XML_NS_URI.equals(uri)) {
            return XMLConstants.XML_NS_PREFIX;
        }
        for (XdmNode e = this; e instanceof XdmElement; e = e.parent) {
            for (XdmNode a = ((XdmElement) e).firstNS; a != null; a = a.next) {
                String p = ((XdmNSAttribute) a).getDeclaredPrefix();
                if (a.getInnerText().equals(uri) && (allowDefault || !p.isEmpty())
                        && uri.equals(getNamespaceOfPrefix(p))) {
                    return p;
                }
            }
        }
        for (XdmNode e = this; e instanceof XdmElement; e = e.parent) {
            if (e.namespaceURI.equals(uri) && (allowDefault || !e.prefix.isEmpty())) {
                return e.prefix;
            }
        }
        return null;
    }

    public String getNamespaceOfPrefix(String prefix) {
        if (prefix == null) {
            prefix = "";
        }
        if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
            return XMLConstants.XML_NS_URI;
        }
        for (XdmNode e = this; e instanceof XdmElement; e = e.parent) {
            String uri = ((XdmElement) e).declaredNamespace(prefix);
            if (uri != null) {
                return uri;
            }
        }
        for (XdmNode e = this; e instanceof XdmElement; e = e.parent) {
            if (e.prefix.equals(prefix)) {
                return e.namespaceURI;
            }
        }
        return null;
    }

    private String declaredNamespace(String prefix) {
        for (XdmNode a = firstNS; a != null; a = a.next) {
            if (((XdmNSAttribute) a).getDeclaredPrefix().equals(prefix)) {
                return a.getInnerText();
            }
        }
        return null;
    }

    /** Writes the element; a namespace its name or attributes use but the writer has not bound is declared too. */
    @Override
    public void writeTo(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement(prefix, localName, namespaceURI);
        for (XdmNode a = firstNS; a != null; a = a.next) {
            a.writeTo(w);
        }
        if (declaredNamespace(prefix) == null && !namespaceURI.equals(boundNamespace(w, prefix))) {
            if (prefix.isEmpty()) {
                w.writeDefaultNamespace(namespaceURI);
            } else {
                w.writeNamespace(prefix, namespaceURI);
            }
        }
        for (XdmNode a = firstAttribute; a != null; a = a.next) {
            a.writeTo(w);
        }
        writeChildren(w);
        w.writeEndElement();
    }

    static String boundNamespace(XMLStreamWriter w, String prefix) {
        String uri = w.getNamespaceContext().getNamespaceURI(prefix);
        return uri == null ? "" : uri;
    }
}
