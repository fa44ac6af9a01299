/*
 * Gathers the XmtColumn elements that are direct children, in document order, when compiled, and
 * looks them up by configured name.
 */
package net.obsavex.idata.xml;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmNode;

/**
 * 列定义集合  columns
 *
 */
public class XmtColumns extends XmtElement {
	private static final long serialVersionUID = 1L;
	private List<XmtColumn> columns = new ArrayList<XmtColumn>();

	public XmtColumns(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
	
	@Override
	void compile(QueryContext ctx) throws Exception {
		super.compile(ctx);
		// Clearing first means that compiling again rebuilds the list instead of adding the same
		// columns twice.
		columns.clear();
		
		XdmNode c = this.getFirstChild();// 查找列定义
		while (c != null) {
			if (c instanceof XmtColumn) {
				XmtColumn column = (XmtColumn)c;
				columns.add(column);
			}
			c = c.getNextSibling();
		}
	}
	
	List<XmtColumn> getColumns(){
		return columns;
	}
	
	/**
	 * A linear scan that returns the first column whose name attribute equals columnName. It
	 * returns null when none matches; two nulls count as equal.
	 */
	XmtColumn getColumn(String columnName){
		for(XmtColumn col : this.columns){
			if (StringUtils.equals(columnName, col.getConfigColumnName())) {
				return col;
			}
		}
		return null;
	}
}
