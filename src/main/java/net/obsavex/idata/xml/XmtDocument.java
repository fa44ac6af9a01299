/*
 * Serves as the node factory that builds the parsed document. Elements in the template namespace
 * are made as specialised Xmt classes chosen by local name, and every other element becomes a
 * plain XmtElement. Namespace declarations stay base attributes, while all other attributes become
 * XmtAttribute so their values can be replaced at output time.
 */
package net.obsavex.idata.xml;

import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * 表样文档
 *
 */
public class XmtDocument extends XdmDocument {
	public static final String XMT_NSURI = "http://www.obsavex.net/xml/template/v1.0";
	public static final String XMT_NSURI_NO_VERSION = "http://www.obsavex.net/xml/template/";
	
	private static final long serialVersionUID = 1L;

	public XdmElement createElement(String prefix, String localName, String namespaceURI) {
		// A match is the exact versioned URI, or any URI that begins with the versionless one, so
		// other version suffixes are accepted too.
		if (XMT_NSURI.equals(namespaceURI) || (namespaceURI != null && namespaceURI.startsWith(XMT_NSURI_NO_VERSION))) {
			// Interning makes the == comparisons below valid, because string literals are interned
			// as well.
			localName = localName.intern();
			if (localName == "template") {
				return new XmtTemplate(prefix, localName, namespaceURI, this);
			} else if (localName == "config") {
				return new XmtConfig(prefix, localName, namespaceURI, this);
			} else if (localName == "dataSource"){
				return new XmtDataSource(prefix, localName, namespaceURI, this); 
			} else if (localName == "enumSet") {
				return new XmtEnumSet(prefix, localName, namespaceURI, this); 
			} else if (localName == "enum") {
				return new XmtEnum(prefix, localName, namespaceURI, this);
			} else if (localName == "resultSet"){
				return new XmtResultSet(prefix, localName, namespaceURI, this);
			} else if (localName == "query"){
				return new XmtQuery(prefix, localName, namespaceURI, this); 
			} else if (localName == "redisIterator") {
				return new XmtRedisIterator(prefix, localName, namespaceURI, this);
			} else if (localName == "columns"){
				return new XmtColumns(prefix, localName, namespaceURI, this); 
			} else if (localName == "column"){
				return new XmtColumn(prefix, localName, namespaceURI, this); 
			} else if (localName == "output"){
				return new XmtOutput(prefix, localName, namespaceURI, this); 
			}else if(localName == "redisSource"){
				return new XmtRedisSource(prefix, localName, namespaceURI, this);
			}
		} 
		// This is also reached for names in the template namespace that match none of the cases
		// above.
		return new XmtElement(prefix, localName, namespaceURI, this);
	}
	
	@Override
	public XdmAttribute createAttribute(String prefix, String localName, String namespaceURI) {
		// Both "xmlns:p" and a bare "xmlns" declaration are sent to the base class, so they never
		// get variable handling.
		if ("xmlns".equals(prefix)) {
			return super.createAttribute(prefix, localName, namespaceURI);
		}
		if ("xmlns".equals(localName) && (prefix == null || prefix.length() == 0)) {
			return super.createAttribute(prefix, localName, namespaceURI);
		}
		return new XmtAttribute(this.getDataModel(), IQName.get(namespaceURI, localName));
	}
}
