/*
 * Output settings element. It reads format, file name, path, indentation, comment keeping, quote
 * escaping and encoding from attributes, using defaults when an attribute is absent or empty, and
 * it exposes its single child element as the root of the XML to render.
 */
package net.obsavex.idata.xml;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.xml.XmlBoolean;

public class XmtOutput extends XmtElement{

	private static final long serialVersionUID = 1L;
	private XmtElement sampleRoot;

	public XmtOutput(String prefix, String localName, String namespaceUri,
			XdmDocument document) {
		super(prefix, localName, namespaceUri, document);
	}
	
	public String getOutputFormat(){
		return getAttributeValue("outputFormat");
	}
	public String getFileName(){
		return getAttributeValue("fileName");
	}

	public String getFilePath() {
		return getAttributeValue("filePath");
	}

	/**
	 * An absent or empty attribute gives true here and for keepComment, false for escapeQuotation
	 * and "UTF-8" for encoding; other values are parsed by XmlBoolean.
	 */
	public boolean isIndent(){
		String v = getAttributeValue("indent");
		if(StringUtils.isEmpty(v)) return true;
		return XmlBoolean.valueOf(v);
	}


	public boolean isKeepComment() {
		String v = getAttributeValue("keepComment");
		if(StringUtils.isEmpty(v)) return true;
		return XmlBoolean.valueOf(v);
	}

	public boolean isEscapeQuotation() {
		String v = getAttributeValue("escapeQuotation");
		if(StringUtils.isEmpty(v)) return false;
		return XmlBoolean.valueOf(v);
	}

	public String getEncoding() {
		String v = getAttributeValue("encoding");
		if(StringUtils.isEmpty(v)) return "UTF-8";
		return v;
	}

	
	/**
	 * The root is cached after the first successful call. Zero or several element children throw
	 * XmtException, and a child that is not an XmtElement fails the cast.
	 */
	XmtElement getSampleXmlRoot() throws XmtException {
		if(sampleRoot == null){
			XdmElement[] elements = this.elements();
			if(elements.length == 0) throw new XmtException("没有定义输出的XML根节点");
			if(elements.length > 1) throw new XmtException("定义输出的XML根节点超过1个:"+elements.length);
			this.sampleRoot = (XmtElement)elements[0];
		}
		return this.sampleRoot;
	}
}
