/*
 * A project configuration that indexes its direct children as data sources, redis sources, result
 * sets and enum sets, and answers lookups by name. Each lookup returns the first match in document
 * order, or null. compile fills the indexes before calling super.compile, so they are complete
 * before the children compile. It then links result sets through their queryResultRef values.
 */
package net.obsavex.idata.xml;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmNode;

/**
 * 项目配置
 * 
 */
public class XmtConfig extends XmtElement {
	private static final long serialVersionUID = 1L;

	public XmtConfig(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
	
	XmtDataSource getDataSource(String dataSourceName) {
		for (XmtDataSource o : this.dataSources) {
			if (StringUtils.equals(o.getDataSourceName(), dataSourceName)) {
				return o;
			}
		}
		return null;
	}
	
	XmtRedisSource getRedisSource(String redisName){
		for(XmtRedisSource o : this.redisSources){
			if (StringUtils.equals(redisName, o.getRedisSourceName())) {
				return o;
			}
		}
		return null;
	}
	
	XmtResultSet getResultSet(String resultName) {
		for (int i = 0, n = resultSets.size(); i < n; i++) {
			XmtResultSet rs = this.resultSets.get(i);
			if (StringUtils.equals(resultName, rs.getResultName())) {
				return rs;
			}
		}
		return null;
	}
	
	private List<XmtDataSource> dataSources = new ArrayList<XmtDataSource>();
	private List<XmtRedisSource> redisSources = new ArrayList<XmtRedisSource>();
	private List<XmtResultSet> resultSets = new ArrayList<XmtResultSet>();
	private List<XmtEnumSet> enumSets = new ArrayList<XmtEnumSet>();

	@Override
	void compile(QueryContext ctx) throws Exception {
		/** 提前，查找数据源定义、结果定义 */
		XdmNode c = this.getFirstChild();
		while (c != null) {
			if (c instanceof XmtDataSource) {
				XmtDataSource ds = (XmtDataSource)c;
				this.dataSources.add(ds);
			}
			if (c instanceof XmtRedisSource) {
				XmtRedisSource redisSource = (XmtRedisSource)c;
				this.redisSources.add(redisSource);
			}
			if (c instanceof XmtResultSet) {
				XmtResultSet rs = (XmtResultSet)c;
				this.resultSets.add(rs);
			}
			if (c instanceof XmtEnumSet) {
				XmtEnumSet es = (XmtEnumSet)c;
				this.enumSets.add(es);
			}
			c = c.getNextSibling();
		}
		
		super.compile(ctx);
		
		// Example: a queryResultRef of "a|b" is split on "|" and each name is resolved. An unknown
		// name throws an XmtException.
		for (XmtResultSet resultSet : this.resultSets) { 
			String ref = resultSet.getQueryResultRef();
			if (StringUtils.isEmpty(ref)) {
				continue; 
			}
			String[] refs = StringUtils.split(ref, "|");
			for (String s : refs) {
				XmtResultSet referencedSet = this.getResultSet(s);
				if (referencedSet == null) {
					throw new XmtException("引用的结果不存在：" + s);
				}
				// A result set becomes a child only when the referenced set's query declares
				// binding columns, and it is then flagged for batch querying. A reference without
				// binding columns is checked but not linked.
				if (!StringUtils.isEmpty(referencedSet.getXmtQuery().getBindingColumns())) {
					// 当前结果集作为被引用结果的子结果集，批量查询
					referencedSet.addChildResultSet(resultSet);
					resultSet.setChildBatchQuery(true);
				}
			}
		}
	}

	XmtEnumSet getEnumSet(String enumName) {  
		for (XmtEnumSet o : this.enumSets) {
			if (StringUtils.equals(enumName, o.getEnumName())) {
				return o;
			}
		}
		return null;
	}
}
