// Stand-in for the maker's SimpleNamespaceContext: resolves prefixes for an XPath expression, first through
// the rule element's declarations, then through the XBRL instance's.
package net.obsavex.xbrl.core.conformance;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import net.obsavex.xbrl.core.XbrlInstance;

public class SimpleNamespaceContext implements NamespaceContext {
    private final AbstractElement element;
    private final XbrlInstance instance;

    public SimpleNamespaceContext(AbstractElement element, XbrlInstance instance) {
        this.element = element;
        this.instance = instance;
    }

    @Override
    public String getNamespaceURI(String prefix) {
        String ns = element != null ? element.getNamespaceOfPrefix(prefix) : null;
        if (ns == null && instance != null && prefix != null && !prefix.isEmpty())
            ns = instance.getNamespaceOfPrefix(prefix);
        return ns == null ? XMLConstants.NULL_NS_URI : ns;
    }

    @Override
    public String getPrefix(String namespaceURI) {
        return null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        return Collections.emptyIterator();
    }
}
