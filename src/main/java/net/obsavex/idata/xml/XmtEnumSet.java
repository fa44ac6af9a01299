/*
 * Builds a map from raw keys to display values for enum translation. compile first collects
 * key/value pairs from XmtEnum children, skipping empty keys. If a query attribute is present, it
 * then runs that query on the named data source and adds column 1 as the key and column 2 as the
 * value for each handled row, so query results replace child entries with the same key.
 */
package net.obsavex.idata.xml;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmNode;

public class XmtEnumSet extends XmtElement{

	private static final long serialVersionUID = 1L;

	public XmtEnumSet(String prefix, String localName, String namespaceUri,
			XdmDocument document) {
		super(prefix, localName, namespaceUri, document);
	}

	public String getEnumName(){
		return this.getAttributeValue("name");
	}
	
	public String getQuery(){
		return this.getAttributeValue("query");
	}
	
	public String getCaption(){
		return this.getAttributeValue("caption");
	}
	
	public String getDataSource(){
		return this.getAttributeValue("dataSource");
	}
	
	private Map<String,String> enumValues = new HashMap<String, String>();
	
	/**
	 * A null value passes through, and an unknown key returns the raw value. For example, with
	 * {"1":"Yes"}, "1" gives "Yes" and "2" gives "2". A key mapped to null returns null.
	 */
	String getEnumValue(String value){
		if(value == null) return value;
		String v = this.enumValues.get(value);
		if(v != null) return v;
		if(!this.enumValues.containsKey(value)) return value;
		return v;
	}
	
	@Override
	void compile(QueryContext ctx) throws Exception {
		// The map is cleared first, so compiling again does not keep entries from an earlier run.
		this.enumValues.clear();
		XdmNode p = getFirstChild();
		while(p != null){
			if(p instanceof XmtEnum){
				XmtEnum xmtEnum = (XmtEnum)p;
				String key = xmtEnum.getEnumKey();
				String value = xmtEnum.getEnumValue();
				if(!StringUtils.isEmpty(key)) this.enumValues.put(key, value);
			}
			p = p.getNextSibling();
		}
		
		String query = getQuery();
		if(!StringUtils.isEmpty(query)) ctx.executeSqlQuery(getDataSource(),query, new EnumValueLoader());
	}
	
	class EnumValueLoader implements ResultSetCallback{
		@Override
		public void handle(ResultSet rs) throws SQLException {
			String key = rs.getString(1);
			String value = rs.getString(2);
			if(!StringUtils.isEmpty(key)) enumValues.put(key, value);
		}
		
	}
}
