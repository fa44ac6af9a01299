/*
 * Builds this document's element tree with typed element classes. createElement picks a subclass
 * by local name, so parameter, rowset, restful, requestParam and responseData elements get their
 * own behaviour in the tree.
 */
package net.obsavex.idata;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class CpDocument extends XdmDocument {
	private static final long serialVersionUID = 1L;

	@Override
	public XdmElement createElement(String prefix, String localName,
		String namespaceURI)
	{
		// Matching uses only the local name, not the namespace or prefix. An element named idata,
		// or any name not listed, becomes a plain CpElement.
		if (!"idata".equals(localName))
		{
			if ("parameter".equals(localName))
			{
				return new CpParameter(prefix, localName, namespaceURI, this);
			}
			else if ("rowset".equals(localName))
			{
				return new CpRowset(prefix, localName, namespaceURI, this);
			}
			else if ("restful".equals(localName))
			{
				return new CpRestful(null, localName, namespaceURI, this);
			}
			else if ("requestParam".equals(localName))
			{
				return new CpRequestParameter(prefix, localName, namespaceURI, this);
			}
			else if ("responseData".equals(localName))
			{
				return new CpResponseData(prefix, localName, namespaceURI, this);
			}
		}

		return new CpElement(prefix, localName, namespaceURI, this);
	}

}
