/*
 * Gives the responseData element of an idata document its own node class; it only forwards name,
 * namespace and owner document to XdmElement.
 */
package net.obsavex.idata;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/** a <responseData> element of an idata document. */
class CpResponseData extends XdmElement {
	private static final long serialVersionUID = 1L;

	public CpResponseData(String prefix, String localName, String namespaceURI,
		XdmDocument ownerDoc)
	{
		super(prefix, localName, namespaceURI, ownerDoc);
	}
}
