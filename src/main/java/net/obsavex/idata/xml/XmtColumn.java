/*
 * A column definition read from the element's "name" and "enumRef" attributes. When compiled, it
 * checks that any enumRef names an enum set the query context can find, and otherwise fails with
 * an XmtException that gives the column and the missing reference.
 */
package net.obsavex.idata.xml;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmDocument;

/**
 * 数据源项目  column
 *
 */
public class XmtColumn extends XmtElement {
	private static final long serialVersionUID = 1L;

	public XmtColumn(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
	
	/**
	 * 字段名
	 * @return
	 */
	public String getConfigColumnName(){
		return this.getAttributeValue("name");
	}
	
	/**
	 * 枚举集名称 
	 * @return
	 */
	public String getConfigEnumRef(){
		return this.getAttributeValue("enumRef");
	}

	@Override
	void compile(QueryContext ctx) throws Exception {
		super.compile(ctx);
		String ref = this.getConfigEnumRef();
		if (!StringUtils.isEmpty(ref)) {
			XmtEnumSet o = ctx.findEnumSet(ref);
			if (o == null) {
				throw new XmtException("字段:" + getConfigColumnName() + "引用的enumRef不存在:" + ref);
			}
		}
	}
	
}
