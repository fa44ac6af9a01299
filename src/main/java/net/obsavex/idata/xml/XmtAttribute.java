/*
 * Holds one template attribute whose text can name a value to fill in at output time. compile
 * reads the text once: "$name" marks a variable, a trailing "?" means the attribute is left out
 * when the value is empty, and a dot splits the name into table and column. writeTo(writer, ctx)
 * then looks the value up in the query context, first as a column and then as a parameter, and
 * writes the attribute with a prefix that is declared in the output. compile must run first,
 * because writeTo reads the fields it sets.
 */
package net.obsavex.idata.xml;

import java.sql.SQLException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.QName;
import system.qizx.xdm.CoreDataModel;
import system.qizx.xdm.XdmAttribute;

/**
 * 表样属性,扩展了 column、 parameter 属性. 
 *
 */
public class XmtAttribute extends XdmAttribute {
	private static final long serialVersionUID = 1L;

	public XmtAttribute(CoreDataModel model, QName name) {
		super(model, name);
	}
	
	private String variableName;

	private String columnName;

	private boolean isOmitEmpty;

	private boolean isVariableValue;

	private String tableName;

	/**
	 * Example: "$emp.name?" gives isVariableValue true, isOmitEmpty true, variableName "emp.name",
	 * tableName "emp" and columnName "name". Text without a leading "$" leaves every field unset,
	 * so the attribute is later written as it stands.
	 */
	void compile(QueryContext ctx) throws Exception {
		String val = this.getInnerText();
		if (StringUtils.isEmpty(val)) {
			return;
		}
		val = val.trim();
		if (val.startsWith("$")) {
			this.isVariableValue = true;
			this.variableName = val.substring(1);
			// The "?" is removed before the dot search, so it never ends up in the column name.
			if (variableName.endsWith("?")) {
				isOmitEmpty = true;
				variableName = variableName.substring(0, variableName.length() - 1);
			}
			int dotIdx = variableName.indexOf(".");
			if (dotIdx != -1) {
				this.tableName = variableName.substring(0, dotIdx);
				this.columnName = variableName.substring(dotIdx + 1);
			}
		}
	}

	/**
	 * Writes the given value under this attribute's name. When isOmitEmpty is set, a null or empty
	 * value writes nothing.
	 */
	void writeTo(XMLStreamWriter writer, QueryContext ctx, String newValue) throws XMLStreamException{
		if (isOmitEmpty && StringUtils.isEmpty(newValue)) {
			return;
		}
		String prefix = getPrefix();
		String namespaceURI = getNamespaceURI();
		if (namespaceURI == null || namespaceURI.length() == 0) {
			// 不用带名字空间
			writer.writeAttribute(getLocalName(), newValue);
			return;
		}		
		if (prefix == null || prefix.length() == 0) {
			// There is no prefix on the attribute itself, so the code looks for one bound to the
			// same URI in the template.
			prefix = getPrefixOfNamespace(namespaceURI);
			if (prefix == null) { // 在模板中没有定义！？
				// 尝试从输出中取出另外一个前缀
				prefix = writer.getPrefix(namespaceURI);
				int idx = 1;
				// Tries miss_ns_1, miss_ns_2 and so on until a prefix is not bound in the writer's
				// namespace context, then declares it.
				while (prefix == null) {
					prefix = "miss_ns_" + idx++;
					String u = writer.getNamespaceContext().getNamespaceURI(prefix);
					if (u != null) { // 本前缀在输出中已有定义，换下一个。
						prefix = null;
					}
				}
				writer.writeNamespace(prefix, namespaceURI);
				writer.writeAttribute(prefix, namespaceURI, getLocalName(), newValue);
				return;
			}
		} else {
			// 输出中已绑定该名字空间时沿用其前缀，否则声明模板中的前缀
			String outPrefix = writer.getPrefix(namespaceURI);
			if (outPrefix == null) {
				writer.writeNamespace(prefix, namespaceURI);
			} else {
				prefix = outPrefix;
			}
		}
		writer.writeAttribute(prefix, namespaceURI, getLocalName(), newValue);
	}

	/**
	 * The lookup order is the column value by table and column, then the parameter under the full
	 * variableName (for example "emp.name"). If neither gives a non-null value, or the text is not
	 * a variable, the attribute is written unchanged by the base class.
	 */
	void writeTo(XMLStreamWriter writer, QueryContext ctx) throws XMLStreamException, SQLException {
		if (this.isVariableValue) {
			if (!StringUtils.isEmpty(this.columnName)) {
				String newValue = ctx.getStringValue(tableName, columnName);
				if (newValue != null) {
					writeTo(writer, ctx, newValue);
					return;
				}
			}
			if (!StringUtils.isEmpty(this.variableName)) {
				String newValue = ctx.getParamString(variableName);
				if (newValue != null) {
					writeTo(writer, ctx, newValue);
					return;
				}
			}
		}
		super.writeTo(writer); // 作为普通XML处理.
	}
}
