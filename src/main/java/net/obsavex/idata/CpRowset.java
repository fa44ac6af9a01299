package net.obsavex.idata;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/** A <rowset> element of an idata document. */
public class CpRowset extends XdmElement {
	private static final long serialVersionUID = 1L;

	public CpRowset(String prefix, String localName, String namespaceURI,
		XdmDocument ownerDoc)
	{
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * 空白字符（结束 SQL 中的参数引用）
	 * @param ch
	 * @return
	 */
	public static boolean isWhitespace(char ch) {
		return Character.isWhitespace(ch);
	}
}
