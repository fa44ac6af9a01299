/*
 * Reads a redis iterator element's attributes at compile time, applying defaults and rejecting a
 * missing paramName or redisKey. At eval, it resolves the key and index range into a RedisListKey.
 * Any of these three values that starts with $ names a query parameter, whose value is read
 * through the context. The primary flag lets XmtResultSet choose the single iterator that drives
 * the others.
 */
package net.obsavex.idata.xml;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

import system.lang.Int32;
import system.qizx.xdm.XdmDocument;
import system.xml.XmlBoolean;

public class XmtRedisIterator extends XmtElement {
	private static final long serialVersionUID = 1L;

	public XmtRedisIterator(String prefix, String localName,
			String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
	
	private String batchSize;
	private String redisKey;
	private String startIndex;
	private String endIndex;
	private String paramName;
	private String paramType;
	private String redisSource;
	private boolean primary;	

	
	/*internal*/boolean isPrimary() { return this.primary;}
	
	@Override
	/*internal*/void compile(QueryContext ctx) throws Exception {
		// Batch size is kept as text and falls back to "100" when the attribute is absent or
		// empty.
		this.batchSize = getAttributeValue("iteratorSize");
		if (StringUtils.isEmpty(batchSize))
			batchSize = "100";
		
		this.redisKey = getAttributeValue("redisKey");
		this.startIndex = getAttributeValue("startIndex");
		this.endIndex = getAttributeValue("endIndex");

		this.paramName = getAttributeValue("paramName");
		if (StringUtils.isEmpty(paramName)) 
			throw new XmtException("redisIterator/@paramName必须设置");
		this.paramType = getAttributeValue("paramType");
		if (StringUtils.isEmpty(redisKey)) 
			throw new XmtException("redisIterator/@redisKey 不能为空");

		// The "redis" default matches XmtRedisSource's default name, so an iterator without
		// redisSource pairs with an unnamed source.
		this.redisSource = getAttributeValue("redisSource");
		if (StringUtils.isEmpty(redisSource)) 
			redisSource = "redis";
		
		String primaryText = getAttributeValue("primary");
		// A missing primary attribute counts as true. With several iterators on one result set,
		// more than one left unset makes XmtResultSet reject them as multiple primaries.
		if(StringUtils.isEmpty(primaryText)){	
			this.primary = true;
		}else{
			primary=XmlBoolean.valueOf(primaryText);
		}
		
	}
	public String getBatchSize() { return this.batchSize;}
	public String getRedisKey() { return this.redisKey;}
	public String getRedisSource() { return this.redisSource;}
	public String getStartIndex() { return this.startIndex;}
	public String getEndIndex() { return this.endIndex;}
	public String getParamName() { return this.paramName;}
	public String getParamType() { return this.paramType;}

	RedisListKey eval(QueryContext ctx) throws SQLException {
		// compile must run first, since it guarantees redisKey is non-empty. For example,
		// "$listKey" is replaced by the value of query parameter listKey.
		String redisKey = this.redisKey; 
		if (this.redisKey.startsWith("$"))
		{
			redisKey = ctx.getParamString(this.redisKey.substring(1));
		}
		
		String start = this.startIndex;
		if (start != null && start.startsWith("$")) {
			start = ctx.getParamString(start.substring(1));
		}
		String end = this.endIndex;
		if (end != null && end.startsWith("$")) {
			end = ctx.getParamString(end.substring(1));
		}
		// The start and end indexes, which may be null, go to Int32.parse with 0 and -1 as the
		// fallback values.
		return new RedisListKey(redisKey, Int32.parse(start, 0), Int32.parse(end, -1));
	}	
}
