// Stand-in for the maker's qizx XdmNode: a node of the small document model (parent, children, siblings, name).
package system.qizx.xdm;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;

public abstract class XdmNode extends BasicNode {
    XdmDocument ownerDocument;
    XdmNode parent;
    XdmNode firstChild;
    XdmNode lastChild;
    XdmNode previous;
    XdmNode next;
    String prefix;
    String localName;
    String namespaceURI;

    protected XdmNode(XdmDocument ownerDocument) {
        this.ownerDocument = ownerDocument;
    }

    protected XdmNode(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
        this.ownerDocument = ownerDocument;
        this.prefix = prefix == null ? "" : prefix;
        this.localName = localName;
        this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
    }

    public abstract XdmNodeType getNodeType();

    /** 1 document, 2 element, 3 attribute, 4 namespace, 5 text, 6 comment */
    public int getNodeNature() {
        return getNodeType().ordinal() + 1;
    }

    public boolean isElement() {
        return false;
    }

    public XdmDocument getOwnerDocument() {
        return ownerDocument;
    }

    /** The parent element; null when the parent is a document or there is none. */
    public XdmElement getParent() {
        return parent instanceof XdmElement ? (XdmElement) parent : null;
    }

    public XdmNode getFirstChild() {
        return firstChild;
    }

    public XdmNode firstChild() {
        return firstChild;
    }

    public XdmNode getNextSibling() {
        return next;
    }

    public XdmNode nextSibling() {
        return next;
    }

    public void appendChild(XdmNode child) {
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        child.parent = this;
        child.previous = lastChild;
        child.next = null;
        if (lastChild == null) {
            firstChild = child;
        } else {
            lastChild.next = child;
        }
        lastChild = child;
    }

    /** Unlinks the child; its next sibling stays readable so a loop may go on from it. */
    public void removeChild(XdmNode child) {
        if (child.parent != this) {
            return;
        }
        if (child.previous == null) {
            firstChild = child.next;
        } else {
            child.previous.next = child.next;
        }
        if (child.next == null) {
            lastChild = child.previous;
        } else {
            child.next.previous = child.previous;
        }
        child.parent = null;
        child.previous = null;
    }

    /** The attribute nodes; null when there are none. */
    public Node[] getAttributes() {
        return null;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getLocalName() {
        return localName;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public QName getNodeName() {
        return localName == null ? null : XQName.get(namespaceURI, localName, prefix);
    }

    public IQName getName() {
        return localName == null ? null : IQName.get(namespaceURI, localName);
    }

    public String getPrefixedName() {
        if (localName == null) {
            return null;
        }
        return prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName;
    }

    /** The string value: the text of all descendant text nodes, or the node's own value. */
    public String getInnerText() {
        StringBuilder sb = new StringBuilder();
        appendText(sb);
        return sb.toString();
    }

    void appendText(StringBuilder sb) {
        for (XdmNode c = firstChild; c != null; c = c.next) {
            c.appendText(sb);
        }
    }

    /** Replaces the children by one text node (none when the text is empty). */
    public void setInnerText(String text) {
        while (firstChild != null) {
            removeChild(firstChild);
        }
        if (text != null && !text.isEmpty()) {
            appendChild(new XdmText(ownerDocument, text));
        }
    }

    public String getString() {
        return getInnerText();
    }

    public abstract void writeTo(XMLStreamWriter writer) throws XMLStreamException;

    void writeChildren(XMLStreamWriter writer) throws XMLStreamException {
        for (XdmNode c = firstChild; c != null; c = c.next) {
            c.writeTo(writer);
        }
    }
}
