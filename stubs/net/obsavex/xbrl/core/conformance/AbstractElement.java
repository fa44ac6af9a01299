// Stand-in for the maker's conformance AbstractElement: an element of a test-case document with its
// name, namespace declarations, attributes (each passed to setAttribute) and children.
package net.obsavex.xbrl.core.conformance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamReader;

public class AbstractElement extends AbstractNode {
    protected List<AbstractNode> children = new ArrayList<AbstractNode>();
    private String localName;
    private Map<String, String> namespaces;
    private String id;

    public AbstractElement() {
    }

    AbstractElement(String localName) {
        this.localName = localName;
    }

    public String getLocalName() {
        return localName;
    }

    public String getId() {
        return id;
    }

    @Override
    public List<AbstractNode> getChildren() {
        return children;
    }

    public void appendChild(AbstractNode child) {
        child.parent = this;
        children.add(child);
    }

    /** The document this element belongs to (the TestCaseDocument above it), or null. */
    public TestCaseDocument getDocument() {
        AbstractElement e = this;
        while (e != null && !(e instanceof TestCaseDocument))
            e = e.getParent();
        return (TestCaseDocument) e;
    }

    /** Takes the element's name and namespace declarations from the reader, then hands each attribute to setAttribute. */
    public void fillAttributes(XMLStreamReader reader) {
        localName = reader.getLocalName();
        for (int i = 0; i < reader.getNamespaceCount(); i++) {
            if (namespaces == null)
                namespaces = new HashMap<String, String>();
            String prefix = reader.getNamespacePrefix(i);
            String uri = reader.getNamespaceURI(i);
            namespaces.put(prefix == null ? "" : prefix, uri == null ? "" : uri);
        }
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            String ns = reader.getAttributeNamespace(i);
            String prefix = reader.getAttributePrefix(i);
            setAttribute(ns == null ? "" : ns, prefix == null ? "" : prefix, reader.getAttributeLocalName(i),
                    reader.getAttributeValue(i));
        }
    }

    protected void setAttribute(String namespaceURI, String prefix, String localName, String value) {
        if ("id".equals(localName) && (namespaceURI == null || namespaceURI.isEmpty()))
            id = value;
    }

    /** The namespace a prefix ("" for the default namespace) is bound to here or on an ancestor; null when unbound. */
    public String getNamespaceOfPrefix(String prefix) {
        if (prefix == null)
            prefix = "";
        if (XMLConstants.XML_NS_PREFIX.equals(prefix))
            return XMLConstants.XML_NS_URI;
        for (AbstractElement e = this; e != null; e = e.getParent()) {
            if (e.namespaces != null && e.namespaces.containsKey(prefix))
                return e.namespaces.get(prefix);
        }
        return null;
    }

    @Override
    public String getInnerText() {
        StringBuilder sb = new StringBuilder();
        for (AbstractNode child : children)
            sb.append(child.getInnerText());
        return sb.toString();
    }
}
