/*
 * Compiles a result set element. It reads rowCount, dataSource, name and triggerType, then walks
 * the child elements to pick up the query, redis iterators and columns, and selects one primary
 * iterator. addChildResultSet links children triggered by parentResult, and compileOrder raises
 * the queryOrder of result sets this one references through dotted parameters. compile must run
 * before those two methods, since they read xmtQuery, resultName and triggerType, which it sets.
 */
package net.obsavex.idata.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

import system.lang.Int32;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmNode;

/**
 * 描述一个数据集/一次数据库查询的定义.
 */
public class XmtResultSet extends XmtElement {
	private static final long serialVersionUID = 1L;
	private String query;
	private XmtQuery xmtQuery;

	public XmtResultSet(String prefix, String localName, String namespaceURI,
			XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
	/**
	 * 数据集的名字
	 */
	public String getResultName() { return resultName;}
	/**
	 * 数据源
	 */
	public String getDataSource() { return dataSource;}
	/**
	 * 收集的行数
	 */
	public int getExpectedRowCount() { return expectRowCount;}	// -1=不限制行数, 1=单行结果, >1=多行结果
	public String getQuery() { return query;}	
	public XmtQuery getXmtQuery() { return xmtQuery;}
	//--------增加redis-----------
	private List<XmtRedisIterator> redisIterator = new ArrayList<XmtRedisIterator>();
	public List<XmtRedisIterator> getRedisIterator() { return redisIterator;}
	
	private XmtRedisIterator primaryRedisIterator; 
	//【非主redisIterator】
	private List<XmtRedisIterator> otherRedisIterator = new ArrayList<XmtRedisIterator>();	
	
	/*internal*/List<XmtRedisIterator> getOtherRedisIterator() { return this.otherRedisIterator;}
	/*internal*/XmtRedisIterator getPrimaryRedisIterator() { return this.primaryRedisIterator;}

	private List<XmtResultSet> childResultset = new ArrayList<XmtResultSet>();
	/*internal*/List<XmtResultSet> getChildResultSet() {return childResultset;}
	/*internal*/String getQueryResultRef() {
		if (getXmtQuery() != null)
			return getXmtQuery().getQueryResultRef();
		return null;
	}
	/*internal*/void addChildResultSet(XmtResultSet childResultSet) throws XmtException {
		// A null child, or one with another trigger type, is ignored without error. The child must
		// already be compiled, because its triggerType is only set in compile.
		if (childResultSet == null || !childResultSet.getTriggerType().equals("parentResult"))
			return;
		this.childResultset.add(childResultSet);
		for (String str : childResultSet.getXmtQuery().getSourceParams()) {
			int dot = str.indexOf(".");
			// For example, with this set named "orders", a child parameter "orders.id" throws.
			// Such values have to come through bindingColumns instead.
			if (dot != -1 && StringUtils.equals(str.substring(0, dot), this.resultName)) // 子结果集使用了父结果集的字段作为子查询
			{
				// 记录集:xxx不能引用父查询的字段值，因为使用的是triggerType=parentResult，改用bindingColumns设置。
				throw new XmtException("子查询:" + childResultSet.getResultName() + "不能引用父查询的字段值，因为使用的是triggerType=parentResult, 改用bindingColumns设置");				
			}
		}
	}
	
	/*internal*/boolean isBindingColumn() { return this.bindingColumn;}
	/*internal*/BindingColumns getParsedBindingColumns() { return this.parsedBindingColumns;}
	
	private boolean bindingColumn;	
	private BindingColumns parsedBindingColumns;
	
	@Override
	/*internal*/void compile(QueryContext ctx) throws Exception {
		super.compile(ctx);
		// Maps "single" to 1 and "unbounded" to -1; any other text goes to Int32.parse with -1 as
		// the fallback.
		String cnt = this.getAttributeValue("rowCount");
		if ("single".equals(cnt))
			this.expectRowCount = 1;
		else if ("unbounded".equals(cnt))
			this.expectRowCount = -1;
		else
			this.expectRowCount = Int32.parse(cnt, -1);

		this.dataSource = this.getAttributeValue("dataSource");
		this.resultName = getAttributeValue("name");
        this.triggerType = this.getAttributeValue("triggerType");
        if (StringUtils.isEmpty(triggerType)) {
        	triggerType = "default";
        }

        // The iterator list is rebuilt on each compile. If there are several query or columns
        // children, the last of each wins.
        redisIterator = new ArrayList<XmtRedisIterator>();            
		for(XdmNode cn = getFirstChild(); cn != null; cn = cn.getNextSibling())
		{
			if (!cn.isElement())
				continue;
			if (cn instanceof XmtQuery)
			{
				this.xmtQuery = (XmtQuery)cn;
				this.bindingColumn = !StringUtils.isEmpty(xmtQuery.getBindingColumns());
				this.parsedBindingColumns = xmtQuery.getParsedBindingColumns();
			}
			if(cn instanceof XmtRedisIterator)//增加redis迭代器
			{
				XmtRedisIterator rdIt = (XmtRedisIterator)cn;
				redisIterator.add(rdIt);
			}
			if(cn instanceof XmtColumns){
				this.columns =(XmtColumns)cn;
			}				
		}	
		
		// A lone iterator is primary whatever its primary attribute says. With several, exactly
		// one must be primary, and the rest are kept in otherRedisIterator.
		if(redisIterator.size()==1){
			this.primaryRedisIterator=redisIterator.get(0);
		}else if(redisIterator.size()>1){
			int countPrimary = 0;//计数迭代器是不是主迭代器
			for(XmtRedisIterator r:redisIterator){
				if(r.isPrimary()){
					primaryRedisIterator=r;
					countPrimary++;//主redisIterator计数+1
				}else{
					otherRedisIterator.add(r);
				}
			}
			
			if (countPrimary==0){				
				throw new XmtException("一个查询必须设置一个注redisIterator: "+getResultName());
			}else if (countPrimary > 1){				
				throw new XmtException("一个查询只能有一个注redisIterator: "+getResultName());
			}
		}		
		// The query child is required even when redis iterators are present.
		if(xmtQuery ==null){
			throw new XmtException("没有设置t:query查询");
		}
		// Unlike XmtQuery's check, this one trims, so whitespace-only SQL is rejected here.
		this.query = xmtQuery.getInnerText().trim();
		if (StringUtils.isEmpty(query)){
			throw new XmtException("t:query必须设置查询语句");
		}
	}
    
	private XmtColumns columns;
	public XmtColumns getColumns(){return columns;}	
	
	private int expectRowCount = -1;
	private String dataSource;	
	private String resultName;
    private String triggerType;
    public String getTriggerType() { return this.triggerType;}    
    
	private boolean childBatchQuery;	// 是否批量查询，针对IN循环参数
	public boolean isChildBatchQuery() {
		return childBatchQuery;
	}
	public void setChildBatchQuery(boolean childBatchQuery) {
		this.childBatchQuery = childBatchQuery;
	}
	private int queryOrder;
	public int getQueryOrder() {
		return queryOrder;
	}
	public void setQueryOrder(int queryOrder) {
		this.queryOrder = queryOrder;
	}
	/*internal*/void compileOrder(QueryContext ctx, Stack<String> stackTables) throws XmtException {
		// Walks each dotted parameter whose prefix names a result set in the template; other
		// dotted names are skipped. Example: A (order 0) uses "B.id" and B has order 0, so B
		// becomes 1 and B's own references are processed next. Anything B uses therefore ends
		// above 1.
		for (String str : getXmtQuery().getSourceParams()) {
			int dotpos = str.indexOf(".");
			if (dotpos != -1)
			{
				String table = str.substring(0, dotpos);
				XmtResultSet rs = ctx.template.getResultSet(table);
				if (rs != null)
				{
					// stackTables holds the names on the current reference path. Meeting one again
					// means a cycle such as A to B to A.
					if (stackTables.contains(table)) // 调用堆栈中存在相同的记录集，表示递归调用
					{
						throw new XmtException("记录集递归引用：" + this.getResultName() + "-->" + table); 
					}
					stackTables.push(table);
					try {
						if (rs.queryOrder <= this.queryOrder)
						{
							// Because rs.queryOrder is at most this.queryOrder here, this always
							// yields this.queryOrder + 1.
							rs.queryOrder = Math.max(rs.queryOrder, this.queryOrder) + 1;
							rs.compileOrder(ctx, stackTables);
						}
					} finally {
						// Popping in finally keeps the stack balanced even when a deeper call
						// throws.
						stackTables.pop();						
					}
				}
			}
		}
	}
}
