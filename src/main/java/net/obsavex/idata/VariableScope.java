/*
 * Adapts a CpParameter element to NamespaceContext, so that the prefixes of an XPath expression
 * evaluated for that parameter are resolved through the element's getNamespaceOfPrefix and
 * getPrefixOfNamespace.
 */
package net.obsavex.idata;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/** The namespaces in scope at a parameter element, for the prefixes of its XPath expression. */
class VariableScope implements NamespaceContext {
	private final CpParameter scope;

	VariableScope(CpParameter scope) {
		this.scope = scope;
	}

	@Override
	public String getNamespaceURI(String prefix) {
		String uri = scope.getNamespaceOfPrefix(prefix);
		// An unbound prefix yields the empty no-namespace URI rather than null.
		return uri == null ? XMLConstants.NULL_NS_URI : uri;
	}

	@Override
	public String getPrefix(String namespaceURI) {
		return scope.getPrefixOfNamespace(namespaceURI);
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		String prefix = getPrefix(namespaceURI);
		// At most one prefix is reported for a URI.
		return prefix == null ? Collections.<String>emptyIterator() : Collections.singletonList(prefix).iterator();
	}
}
