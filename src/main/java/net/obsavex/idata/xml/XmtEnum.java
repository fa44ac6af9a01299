/*
 * Template element holding one enum entry; XmtEnumSet.compile reads its key and value attributes
 * into a lookup map.
 */
package net.obsavex.idata.xml;

import system.qizx.xdm.XdmDocument;

public class XmtEnum extends XmtElement{

	private static final long serialVersionUID = 1L;

	public XmtEnum(String prefix, String localName, String namespaceUri,
			XdmDocument document) {
		super(prefix, localName, namespaceUri, document);
	}
	
	public String getEnumKey(){
		return this.getAttributeValue("key");
	}
	
	public String getEnumValue(){
		return this.getAttributeValue("value");
	}
}
