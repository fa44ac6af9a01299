/*
 * Renders a template element tree to an XMLStreamWriter. compile runs first on the tree: it reads
 * the control attributes (result references, if-expression, omit-empty), turns a leaf whose text
 * starts with "$" into a variable slot, orders the referenced result sets and recurses into child
 * elements. process then renders the element once per row of its referenced result sets, or once
 * when it has none. Rows come from in-memory row sets, a JDBC ResultSet callback or Redis list
 * batches. processVariableContent resolves the value for the current row and writeTo emits the
 * tag, namespaces, attributes and content.
 */
package net.obsavex.idata.xml;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.stream.XMLStreamWriter;

import net.obsavex.idata.expression.CompiledExpression;
import net.obsavex.idata.expression.ExecutionContext;
import net.obsavex.idata.expression.Parser;

import org.apache.commons.lang3.StringUtils;

import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNSAttribute;
import system.qizx.xdm.XdmNode;
import system.qizx.xdm.XdmText;

public class XmtElement extends XdmElement{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Compiled if-expression and its reusable context; exprVariables holds the names the
	 * expression reads. All three stay null when the element has no if attribute.
	 */
	private CompiledExpression compiledExpression;
	private ExecutionContext exprContext;
	private Set<String> exprVariables;
	/**
	 * For leaf text "$orders.amount", variableName is "orders.amount", tableName is "orders" and
	 * columnName is "amount". Without a dot only variableName is set.
	 */
	private String variableName;
	private String tableName;
	private String columnName;
	private boolean isVariableValue;
	private boolean isOmitEmpty;
	private String ifExpr;
	private boolean isPlaceholder;
	/**
	 * Enum mapping found for tableName/columnName; when non-null, raw values are translated
	 * through it before output.
	 */
	private XmtEnumSet enumset;
	/**
	 * Raw '|'-separated result set names from the refs attribute; parsedResultRef holds the
	 * resolved sets sorted by descending query order.
	 */
	private String resultRef;
	private XmtResultSet[] parsedResultRef;

	public XmtElement(String prefix, String localName, String namespaceUri,
			XdmDocument document) {
		super(prefix, localName, namespaceUri, document);

	}
	
	/**
	 * Returns on the first element child; text and comment children are ignored.
	 */
	private boolean hasChildElements(){
		for(XdmNode node = getFirstChild();node != null;node = node.getNextSibling()){
			if(node.isElement()) return true;
		}
		return false;
	}

	/**
	 * Must run on the template tree before process, because every compiled field is set only here.
	 * Throws XmtException when a referenced result set name is unknown or when the multi-reference
	 * row rule below fails.
	 */
	void compile(QueryContext ctx) throws Exception{
	    // Placeholder elements render only their children, never their own tag.
	    this.isPlaceholder = getNodeName().equals(ctx.getPlaceholderName());
	    
		//需要编译refs属性
	    this.resultRef = this.getAttributeValue(ctx.getResultRefName());
	    
	    if(!StringUtils.isEmpty(this.resultRef)){
	    	// StringUtils.split treats adjacent separators as one, so both "a|b" and "a||b" yield
	    	// the two names a and b.
	    	String[] subs = StringUtils.split(this.resultRef, '|');
	    	List<XmtResultSet> list = new ArrayList<XmtResultSet>(subs.length);
	    	for(String name : subs){
	    		XmtResultSet sub = ctx.template.getResultSet(name);
	    		if(sub == null) throw new XmtException("引用的记录集不存在："+name);
	    		list.add(sub);
	    		// The query order of every referenced set is reset to 0 before the compileOrder
	    		// pass below.
	    		sub.setQueryOrder(0);
	    	}
	    	
	    	for(XmtResultSet set : list){
	    		// A fresh stack per set, seeded with its own name, so names pushed while walking
	    		// one set do not carry over to the next.
	    		Stack<String> stack = new Stack<String>();
	    		stack.add(set.getResultName());//循环依赖判断
	    		set.compileOrder(ctx, stack);
	    	}
	    	
	    	// Sorts descending by query order: sets with orders 1, 3, 2 end up ordered 3, 2, 1.
	    	Collections.sort(list,new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareByQueryOrder((XmtResultSet)o1,(XmtResultSet)o2);
				}
				private int compareByQueryOrder(XmtResultSet o1,XmtResultSet o2){
					return o2.getQueryOrder()-o1.getQueryOrder();
				}
			});
	    	
	    	// Every set except the last must expect exactly one row. For example, with "a|b|c"
	    	// sorted to a, b, c, both a and b must return a single row while c may return many,
	    	// and only c is iterated in process.
	    	if(list.size() > 1){
	    		for(int i=0; i < list.size()-1; i ++){
	    			XmtResultSet set = list.get(i);
	    			if(set.getExpectedRowCount() != 1) throw new XmtException("同时引用多个记录集时，除最后一个，否则前面的必须只返回单记录:"+getPrefixedName()+" --> "+set.getResultName()+" 请使用t:placeholder替代");
	    		}
	    	}
	    	this.parsedResultRef = list.toArray(new XmtResultSet[list.size()]);
	    }
	    
	    // Only the exact string "true" enables omit-empty; "TRUE" or any other value leaves it
	    // false.
	    String omitEmpty = this.getAttributeValue(ctx.getOmitEmptyName());
	    this.ifExpr = this.getAttributeValue(ctx.getIfName());
	    
	    if(!StringUtils.isEmpty(this.ifExpr)){
			this.compiledExpression = Parser.compile(ifExpr);
			this.exprContext = new ExecutionContext();
			this.exprVariables = compiledExpression.getVariables();
	    }
	    
	    if(!StringUtils.isEmpty(omitEmpty)){
	    	if("true".equals(omitEmpty)) this.isOmitEmpty = true;
	    }
	    
	    // Only elements without element children can be variable slots; the text is trimmed, so "
	    // $x " counts.
	    if(!hasChildElements()){
	    	String value = this.getInnerText().trim();
	    	if(value.startsWith("$")){
	    		// The literal "$..." text is cleared so it is never written; writeTo writes the
	    		// resolved value instead.
	    		this.setInnerText("");
	    		this.isVariableValue = true;
	    		this.variableName = value.substring(1);
	    		// Only the first dot splits: "a.b.c" gives table "a" and column "b.c".
	    		int dotPos = this.variableName.indexOf(".");
	    		if(dotPos != -1){
	    			this.tableName = this.variableName.substring(0, dotPos);
	    			this.columnName = this.variableName.substring(dotPos+1);
	    			this.enumset = ctx.findEnumSetForColumn(tableName, columnName);
	    		}
	    	}
	    }
	    
	    // Every attribute node (nature 3) is compiled. Those in the if namespace are control
	    // attributes and are removed, so they never reach the output. Removal is safe here because
	    // iteration runs over the array returned by getAttributes.
	    if(this.getFirstAttribute() != null){
	    	Node[] nodes = this.getAttributes();
	    	for(Node node : nodes){
	    		if(node.getNodeNature() == 3){//属性节点
	    			XmtAttribute attr = (XmtAttribute)node;
	    			attr.compile(ctx);
	    			if(StringUtils.equals(ctx.getIfNamespaceUri(), attr.getNamespaceURI())){
	    				this.removeAttributeNode(attr);
	    			}
	    		}
	    	}
	    }
	    // Only XmtElement children are compiled; plain nodes are written as they stand at render
	    // time.
	    for(XdmNode node = this.firstChild();node != null;node = node.getNextSibling()){
	    	if(node.isElement() && node instanceof XmtElement) ((XmtElement)node).compile(ctx);
	    }
	}
	
	public String getVariableName(){
		return variableName;
	}
	
	public String getTableName(){
		return tableName;
	}
	
	public String getColumnName(){
		return columnName;
	}

	/**
	 * Children are handled in document order. XmtElement children go through process, so each can
	 * bind its own result sets; all other nodes are copied verbatim.
	 */
	void writeContentTo(XMLStreamWriter w,QueryContext ctx) throws Exception{
		XdmNode p = this.getFirstChild();
		while(p != null){
			if(p instanceof XmtElement){
				XmtElement e = (XmtElement)p;
				e.process(w,ctx);
			}else{
				p.writeTo(w);
			}
			p = p.getNextSibling();
		}
	}
	
	private void writeResultSet(final XMLStreamWriter w,final QueryContext ctx,final XmtResultSet set) throws Exception{
		final String resultName = set.getResultName();
		XmtRedisIterator itPrim = set.getPrimaryRedisIterator();
		
		if(itPrim == null){//非Redis迭代
			// The row set is cached in ctx under the result name, so the query runs only on first
			// use; filterColumns then picks the matching row indices.
			if(set.isBindingColumn()){
				MemRowSet rowSet = ctx.getRowSet(resultName);
				if(rowSet == null){
					rowSet = ctx.runQuery(set, null);
					ctx.putRowSet(resultName, rowSet);
				}
				List<Integer> rows = rowSet.filterColumns(ctx,set);
				// A single-row set renders exactly once, with active row -1 when nothing matches.
				// A multi-row set renders once per matching index, and nothing when rows is null.
				if(set.getExpectedRowCount() == 1){
					if(rows == null || rows.size() == 0) rowSet.setActiveRowIndex(-1);
					else rowSet.setActiveRowIndex(rows.get(0));
					processVariableContent(w, ctx);
				}else
				if(rows != null){
					for(int i=0,len=rows.size();i < len;i ++){
						rowSet.setActiveRowIndex(rows.get(i));
						processVariableContent(w, ctx);
					}
				}
			}else{
				// Each callback stores the ResultSet under the result name and renders the content
				// against it.
				ctx.runQuery(set, new ResultSetCallback() {
					@Override
					public void handle(ResultSet rs) throws Exception {
						ctx.putResultSet(resultName,rs);
						processVariableContent(w,ctx);
					}
				});
			}
			// The source is dropped after rendering, so later siblings do not see this set's data.
			ctx.removeSource(resultName);
		}else{
			// Redis path: the primary list is read in batches, and each batch is fed to the query
			// in turn.
			ctx.loadOtherRedisLists(set);
			try{
				String strBatch = itPrim.getBatchSize();
				final int batchSize;
				// A batch size written as "$name" is read from the query parameter called name;
				// any other text is parsed directly.
				if(strBatch.startsWith("$")){
					batchSize = Int32.parse(ctx.getParamString(strBatch.substring(1)),100);
				}else
					batchSize = Int32.parse(strBatch,100);
				RedisListKey curKey = ctx.loadRedisListSize(itPrim);
				long listSize = curKey.getSize();
				// A negative end index counts back from the list end: a size of 10 with an end of
				// -1 gives 9.
				int listEndIndex = curKey.getEndIndex() < 0 ? (int) (listSize + curKey.getEndIndex()) : curKey.getEndIndex();
				// With start 0, batch 100 and end 249, the loop handles 0-99, 100-199 and 200-249,
				// then stops when start 300 exceeds 249.
				for(int i=0;;i ++){
					long startIndex = curKey.getStartIndex() + i* batchSize;
					if(startIndex > listEndIndex || startIndex > listSize) break;
					long endIndex = curKey.getStartIndex() + (i + 1)*batchSize - 1;
					if(endIndex > listEndIndex) endIndex = listEndIndex;
					try{
						ctx.loadRedisRange(itPrim, curKey, startIndex,endIndex);
						ctx.runQuery(set,new ResultSetCallback() {
							@Override
							public void handle(ResultSet rs) throws Exception {
								ctx.putResultSet(resultName,rs);
								processVariableContent(w,ctx);
							}
						});
						ctx.removeSource(resultName);
					}finally{
						ctx.removeRedisParam(itPrim);
						for(XmtResultSet childSet : set.getChildResultSet()){
							ctx.removeSource(childSet.getResultName());
						}
					}
				}
			}finally{
				// The other Redis lists loaded for this set are unloaded once all batches are
				// done.
				ctx.unloadRedisLists(set);
			}
		}
	}
	
	/**
	 * With one reference, that set drives rendering directly. With several, the leading single-row
	 * sets are queried into memory first, the last set drives iteration, and all of them are
	 * released afterwards. With no references, the element renders once.
	 */
	void process(final XMLStreamWriter w,final QueryContext ctx) throws Exception{
		if(this.parsedResultRef != null && this.parsedResultRef.length > 0){
			if(this.parsedResultRef.length == 1){
				this.writeResultSet(w, ctx, this.parsedResultRef[0]);
			}else{//需要一行一列地把所有被引用的数据集查询一遍
				for(int i=0; i < this.parsedResultRef.length -1; i ++){
					XmtResultSet set = this.parsedResultRef[i];
					ctx.loadRedisLists(set);
					MemRowSet rowSet = ctx.runQuery(set, null);
					// compile checked that leading sets expect one row, so row 0 is the only row
					// ever used; the row set is stored even when it is null.
					if(rowSet != null) rowSet.setActiveRowIndex(0);//拿第1条到内存
					ctx.putRowSet(set.getResultName(), rowSet);
				}
				//开始填写第0号记录集
				this.writeResultSet(w, ctx,this.parsedResultRef[this.parsedResultRef.length - 1]);
				// Releases every referenced set, including the last one, which drove the
				// rendering.
				for(int i=0; i < this.parsedResultRef.length ; i ++){//释放所有引用的记录集
					XmtResultSet set = this.parsedResultRef[i];
					ctx.unloadRedisLists(set);
					ctx.removeSource(set.getResultName());
				}
			}
		}else{
			this.processVariableContent(w, ctx);
		}
	}
	
	/**
	 * Tries the current row's column first, then the query parameter named variableName (the full
	 * dotted name when a column is set), and finally null. For example, "$orders.amount" with no
	 * row value falls back to the parameter "orders.amount". Enum translation applies to both
	 * sources.
	 */
	void processVariableContent(XMLStreamWriter w,QueryContext ctx) throws Exception{
		if(!StringUtils.isEmpty(this.columnName)){
			String strValue = ctx.getStringValue(this.tableName, this.columnName);
			if(strValue != null){
				this.writeTo(w,ctx,this.enumset == null ? strValue : this.enumset.getEnumValue(strValue));
				return;
			}
		}
		if(!StringUtils.isEmpty(this.getVariableName())){
			String value = ctx.getParamString(this.variableName);
			if(value != null){
				this.writeTo(w,ctx,this.enumset == null ? value : this.enumset.getEnumValue(value));
				return;
			}
		}
		this.writeTo(w,ctx,null);
	}
	
	void writeTo(XMLStreamWriter w,QueryContext ctx) throws Exception{
		this.writeTo(w, ctx, null);
	}
	
	void writeTo(XMLStreamWriter w,QueryContext ctx,String strValue) throws Exception{
		// Checks run in a fixed order: omit-empty, then the if-expression, then the placeholder
		// test. Non-variable elements always arrive with a null value, so with omit-empty set they
		// are never written.
		if(this.isOmitEmpty && StringUtils.isEmpty(strValue)) return;
		
		if(this.compiledExpression != null){//需要进行判断
			// Expression variables are read from the query parameters, not from the current row.
			for(String var : this.exprVariables){
				this.exprContext.setVariable(var, ctx.getParamValue(var));
			}
			if(!this.compiledExpression.executeAsBoolean(this.exprContext)) return;
		}
		
		if(this.isPlaceholder){//只写子元素，不写当前节点本身。
			this.writeContentTo(w,ctx);
			return;
		}
		
		// When ctx.enabled is set, an empty template element such as <div/> is written as
		// <div></div>, while <br/> stays self-closing.
		XdmNode child = this.firstChild();
		//没有子元素，并且不是变量值，就是空的元素
		boolean isEmptyType = (child== null && !this.isVariableValue);
		//判断是否是BR元素
		boolean isBR = isEmptyType && ctx.enabled && "BR".equals(this.getLocalName().toUpperCase());
		//为空元素，并且未启用或为BR时，直接写成 <ABC />
		boolean isEmptyElement = isEmptyType && (!ctx.enabled || isBR);
		
		// Prefix resolution order: a non-empty prefix bound to the uri on this node, then the
		// element's own prefix, then the writer's binding. If the writer has no binding either, a
		// generated miss_ns_N is used and declared on this element.
		String elemPrefix = this.getPrefix();
		String uri = this.getNamespaceURI();
		if(uri != null && uri.length() != 0){
			String prefix = this.getPrefixOfNamespace(uri);
			if(prefix != elemPrefix && prefix != null && prefix.length() > 0) elemPrefix = prefix;
			if(elemPrefix == null){
				elemPrefix = w.getPrefix(uri);
				if(elemPrefix == null){//生成一个前缀
					int index = 1;
					while(true){
						if(elemPrefix != null) break;
						// Counts miss_ns_1, miss_ns_2 and so on until a name unbound in the
						// writer's namespace context is found.
						elemPrefix =  "miss_ns_" + index++;
						if(w.getNamespaceContext().getNamespaceURI(elemPrefix) == null) break;
					}
				}
				if(isEmptyElement){
					w.writeEmptyElement(elemPrefix, this.getLocalName(), uri);
				}else
					w.writeStartElement(elemPrefix, this.getLocalName(), uri);
				// Declares the chosen prefix on this element, since the writer had no binding for
				// the uri.
				w.writeNamespace(elemPrefix, uri);
			}else{
				if(isEmptyElement){
					w.writeEmptyElement(elemPrefix, this.getLocalName(), uri);
				}else
					w.writeStartElement(elemPrefix, this.getLocalName(), uri);
			}
		}else{
			if(isEmptyElement){
				w.writeEmptyElement(this.getLocalName());
			}else
				w.writeStartElement(this.getLocalName());
		}
		
		// Namespace declarations from the template are copied onto the output element.
		XdmNode ns = this.getFirstNS();
		for(;ns != null;ns = ns.getNextSibling()){
			((XdmNSAttribute)ns).writeTo(w);
		}

		if(this.getFirstAttribute() != null){
			XdmAttribute attr = this.getFirstAttribute();
			for(;attr != null;attr = (XdmAttribute)attr.getNextSibling()){
				// Only attribute nodes are written, each through XmtAttribute.writeTo with the
				// query context.
				if(attr.getNodeNature() == 3)//属性节点
					((XmtAttribute)attr).writeTo(w, ctx);
			}
		}
		
		//开始写子元素
		if(!isEmptyElement){
			if(isEmptyType){
				w.writeCharacters("");//空内容，写出完整的结束标签
				w.writeEndElement();
			}else{
				if(this.isVariableValue){
					// A null value becomes empty content, so the element still appears, as
					// <x></x>.
					w.writeCharacters(strValue == null ? "" : strValue);
				}else{
					this.writeContentTo(w,ctx);
				}
				w.writeEndElement();
			}
		}
	}

	public String getResultRef() {
		return resultRef;
	}
	
	/**
	 * Removes text children that are empty or whitespace-only after CLRString.trim, recursing into
	 * XmtElement children. The next sibling is saved before removal so the walk continues past a
	 * removed node.
	 */
	public void removeEmptyTextNode(){
		XdmNode n,p = this.getFirstChild();
		while(p != null){
			n = p.getNextSibling();
			if(p instanceof XdmText){
				String content = ((XdmText)p).getInnerText();
				if(StringUtils.isEmpty(content)){
					this.removeChild(p);
				}else if(StringUtils.isEmpty(CLRString.trim(content))){
					this.removeChild(p);
				}
			}else if(p instanceof XmtElement){
				((XmtElement)p).removeEmptyTextNode();
			}
			p = n;
		}
	}
	
	/**
	 * Removes comment children and recurses into XmtElement children, saving the next sibling
	 * before each removal.
	 */
	public void removeComment(){
		XdmNode n,p = this.getFirstChild();
		while(p != null){
			n = p.getNextSibling();
			if(p instanceof XdmComment){
				this.removeChild(p);
			}else if(p instanceof XmtElement){
				((XmtElement)p).removeComment();
			}
			p = n;
		}
	}
}
