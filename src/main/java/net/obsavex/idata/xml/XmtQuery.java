/*
 * Compiles a query element's inner SQL text. Each colon-prefixed parameter becomes a JDBC ?
 * placeholder, and its name is recorded in order, both as written and in lower case. A name ending
 * in ? marks a dynamic IN parameter; its placeholder gets a numbered comment so getReplacedSQL can
 * later widen it into a list of placeholders. compile also splits the bindingColumns attribute on
 * | into BindingColumn objects and reads resultRef. The getters only return meaningful data after
 * compile has run.
 */
package net.obsavex.idata.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.idata.CpRowset;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmDocument;

public class XmtQuery extends XmtElement {
	private static final long serialVersionUID = 1L;
	private String query;
	private String parsedQuery;
	private boolean hasDynamicInParam;

	/*internal*/boolean hasDynamicInParam() { return hasDynamicInParam; }
	
	/*internal*/String getParsedQuery() { return parsedQuery;}
	/*internal*/String getSourceQuery() { return query;}
	
	private List<String> /* 绑定的参数/变量(小写)，未解析 */lparams = new ArrayList<String>();
	private List<String> /* 绑定的参数/变量，未解析 */srcParams = new ArrayList<String>();
	private String bindingColumns;
	/*internal*/List<String>getSourceParams() { return srcParams;}
	/*internal*/String getBindingColumns() { return bindingColumns; }
	/*internal*/List<String>getLowerParams() { return lparams;}
	private Map<String,String> /* 数据源参数 --> SQL中替换后的占位值*/placeholders = new HashMap<String,String>();
	private String queryResultRef;
	private String defaultInParam;
	private int _valueCount;
	private String _replacedSQL;
	
	/*internal*/String getDefaultInParam() { return defaultInParam;}		// 默认用于IN循环的参数.
	/*internal*/String getReplacedSQL(int valueCount) {
		if (valueCount <= 1)
			return parsedQuery;
		if (_valueCount == valueCount)
			return _replacedSQL;
		String s = placeholders.get(defaultInParam);
		_valueCount = valueCount;
		StringBuilder temp = new StringBuilder().append(s);
		for (int i = 1; i < valueCount; i++) { 
			temp.append(",?");
		}
		// Only the first occurrence of the placeholder text is widened. The numbered comment makes
		// that text unique to this parameter.
		_replacedSQL = StringUtils.replaceOnce(parsedQuery, s, temp.toString());
		return _replacedSQL;
	}

	/*internal*/Map<String,String>getPlaceholders() { return placeholders;} 
	
	/*internal*/String getQueryResultRef() { return queryResultRef;}
	
	private BindingColumns parsedBindingColumns;
	/*internal*/BindingColumns getParsedBindingColumns(){ return this.parsedBindingColumns;}
	
	public XmtQuery(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
	
	public XmtQuery(XdmDocument ownerDoc) {
		super("t", "query", XmtDocument.XMT_NSURI, ownerDoc);
	}
	
	@Override
	/*internal*/void compile(QueryContext ctx) throws Exception {
		super.compile(ctx);
		this.bindingColumns = getAttributeValue("bindingColumns");
		if (!StringUtils.isEmpty(bindingColumns)) {
			// StringUtils.split drops empty tokens, so "a||b" yields two BindingColumn entries,
			// not three.
			String[] bindingColumnsArray = StringUtils.split(bindingColumns,"|");
			BindingColumn[] bindingColumn = new BindingColumn[bindingColumnsArray.length];
			for(int i=0;i<bindingColumnsArray.length;i++) {
				bindingColumn[i] = new BindingColumn(bindingColumnsArray[i]);
			}
			parsedBindingColumns = new BindingColumns(bindingColumn);
		}
		this.queryResultRef = getAttributeValue("resultRef");
		query = this.getInnerText();
		StringBuilder workBuf = new StringBuilder();
		StringBuilder paramBuf = new StringBuilder();
		boolean inParam = false;
		lparams.clear();
		srcParams.clear();
		// Copies the SQL while turning parameters into ?. For example, "a = :p1 and b = :r.x)"
		// becomes "a = ? and b = ?)" with params p1 and r.x. Dots are allowed in names, which is
		// how another result set's column is referenced.
		for(int i=0;i<query.length();i++){
			char ch = query.charAt(i);
			// Each colon emits a ? and restarts collecting a name in paramBuf.
			if (ch == ':'){
				inParam = true; // 检测到前缀字符
				paramBuf.setLength(0);
				workBuf.append('?');//去掉绑定参数前的:符号
				continue;
			} 
			if (inParam){
				// A ')' or any punctuation other than _, . or ? ends the name. The terminating
				// character itself is then copied after any dynamic marker.
				if( ch==')' || !CpRowset.isWhitespace(ch) && !Character.isLetterOrDigit(ch) && ch!='_' && ch!='.' && ch!='?'){ // ')', ',' or an operator ends it
					inParam = false;
					String param = paramBuf.toString();
					boolean dynamicParam = param.endsWith("?");
					if(dynamicParam) {
						param = param.substring(0,param.length()-1);
					}
					srcParams.add(param);
					lparams.add(param.toLowerCase());
					if(dynamicParam) {
						this.hasDynamicInParam = true;
						String oldDynParam = "?/*" + srcParams.size() + "*/";
						String newDynParam = "/*" + srcParams.size() + "*/";
						workBuf.append(newDynParam);
						placeholders.put(param, oldDynParam);
						// With several dynamic parameters, the last one becomes the default used
						// by getReplacedSQL.
						this.defaultInParam = param;
					}
					workBuf.append(ch);
				} else if (CpRowset.isWhitespace(ch)){
					// 参数名以空格或回车换行结束。
					inParam = false;
					workBuf.append(ch);
					String param = paramBuf.toString();
					srcParams.add(param);
					lparams.add(param.toLowerCase());
				} else {					
					paramBuf.append(ch);
				}
			}else{
				workBuf.append(ch);									
			}			
		}
		// A name that runs to the end of the text is still recorded. A bare trailing colon adds no
		// name.
		if (inParam && paramBuf.length() > 0){
			String param = paramBuf.toString();
			srcParams.add(param);
			lparams.add(param.toLowerCase());
		}
		String tmpSql = workBuf.toString();
		// Only completely empty text is rejected here.
		if (tmpSql.length() == 0)
			throw new XmtException("SQL长度不能为0");
		this.parsedQuery = tmpSql;
	}
}
