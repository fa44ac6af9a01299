/*
 * Matches an input file's short name against regular expressions built from namingRule templates
 * and exposes each captured piece as a string variable. toPattern turns each "{NAME}" placeholder
 * into a lazy regex group that cannot contain the delimiter and records NAME in the same order as
 * the groups. Two specific report-naming templates also register variants with a trailing FILE_ID
 * and ".del" variants. match tries the patterns in insertion order; the first one that matches
 * puts its groups into the parameter map, declares them on the session context and, for ".del"
 * patterns, flags the result as deleted.
 */
package net.obsavex.recognizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obsavex.xbrl.core.conformance.AbstractElement;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import system.qizx.api.Item;
import system.qizx.api.QName;
import system.qizx.api.XQuerySession;
import system.qizx.xdm.IQName;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.SingleString;

/**
 * 文件名规则，用于解析文件名中所包含的内容。namingRule 中一对花括号内的内容作为变量名，对应正则表达式的一个分组，
 * 匹配后以同名变量提供给 xpath 使用。 简化描述：
 * 1.namingRule 中花括号之外的部分直接作为文字匹配 2.用一对花括号包括的内容作为变量名 3.
 * 变量内容中不能包含 delimiter 字符(默认是下划线) <br>
 * 4. "*.xml" 与 "*.xbrl" 作特殊处理，匹配任意以该扩展名结尾的文件名 <br>
 */
class FileNameRule extends AbstractElement {
	private final static Logger logger = Logger.getLogger(FileNameRule.class);
	private String name;
	private String namingRule;
	private String delimiter = "_";
	/**
	 * Tried in insertion order by match; the first pattern that matches wins.
	 */
	private List<NamingPattern> patterns = new ArrayList<NamingPattern>();

	static class NamingPattern {
		Pattern pattern;
		/** 匹配的是否为删除文件(.del)，匹配成功时设置 _IS_DELETE 变量并标记结果为删除 */
		boolean deleted;

		/**
		 * groupNames.get(i) names regex group i + 1.
		 */
		ArrayList<String> groupNames = new ArrayList<String>();
	}

	@Override
	protected void setAttribute(String namespaceURI, String prefix, String localName, String value) {
		if ("name".equals(localName))
			this.name = value;
		else if ("namingRule".equals(localName)) {
			namingRule = value;
			NamingPattern namingPattern = new NamingPattern();
			// A pattern that cannot be built is still added as null, and match then returns false
			// when it reaches it.
			namingPattern.pattern = toPattern(value, namingPattern.groupNames);
			patterns.add(namingPattern);

			if (namingPattern.pattern == null) {
				logger.error("Error namingRule: " + value);
			} else {
				// For these two templates, three more patterns are added after the main one, so a
				// plain ".xml" name is tried first, then the FILE_ID ".xml" form, then the two
				// ".del" forms.
				if (("{STOCK_CODE}_{REPORT_TYPE}_{REPORT_END_DATE}_{REPORT_VERSION}.xml".equals(namingRule)
						|| "{STOCK_CODE}_{REPORT_TYPE}_{REPORT_END_DATE}_{VERSION}.xml".equals(namingRule))) {
					// 同时接受带 FILE_ID 的文件名以及对应的 .del 删除文件
					String fileIdNamingRule = "{STOCK_CODE}_{REPORT_TYPE}_{REPORT_END_DATE}_{REPORT_VERSION}_{FILE_ID}.xml";
					NamingPattern fileIdNamingPattern = new NamingPattern();
					fileIdNamingPattern.pattern = toPattern(fileIdNamingRule, fileIdNamingPattern.groupNames);
					patterns.add(fileIdNamingPattern);

					String delFileIdNamingRule = "{STOCK_CODE}_{REPORT_TYPE}_{REPORT_END_DATE}_{REPORT_VERSION}_{FILE_ID}.del";
					NamingPattern delFileIdNamingPattern = new NamingPattern();
					delFileIdNamingPattern.deleted = true;
					delFileIdNamingPattern.pattern = toPattern(delFileIdNamingRule, delFileIdNamingPattern.groupNames);
					patterns.add(delFileIdNamingPattern);

					String delNamingRule = "{STOCK_CODE}_{REPORT_TYPE}_{REPORT_END_DATE}_{REPORT_VERSION}.del";
					NamingPattern delNamingPattern = new NamingPattern();
					delNamingPattern.pattern = toPattern(delNamingRule, delNamingPattern.groupNames);
					delNamingPattern.deleted = true;
					patterns.add(delNamingPattern);
				}
			}
		} else if ("delimiter".equals(localName)) {
			this.delimiter = value;
			// When delimiter arrives after namingRule, the list is cleared and rebuilt with the
			// new delimiter; if delimiter comes first, the later namingRule simply uses it.
			if (namingRule != null) { // namingRule 已先按默认分隔符编译
				patterns.clear();
				setAttribute(namespaceURI, prefix, "namingRule", namingRule);
			}
		} else
			super.setAttribute(namespaceURI, prefix, localName, value);
	}

	/**
	 * Example with delimiter "_": "{A}_{B}.xml" becomes ^([^_]+?)_([^_.]+?)\.xml$, with groupNames
	 * A, B. A template with no braces is anchored as it stands, with its dots left unescaped.
	 */
	private Pattern toPattern(String namingRule, List<String> groupNames) {
		if (namingRule == null || namingRule.length() == 0)
			return null;

		// These two wildcards are not anchored at the start and capture the whole base name in one
		// group, but they add nothing to groupNames, so no variable is produced.
		if ("*.xml".equals(namingRule))
			return Pattern.compile("(.+)\\.xml$"); // 特殊处理
		if ("*.xbrl".equals(namingRule))
			return Pattern.compile("(.+)\\.xbrl$"); // 另一个特殊处理

		StringBuilder str = new StringBuilder(namingRule.length());
		str.append("^");
		int start = namingRule.indexOf("{");
		if (start == -1) {
			str.append(namingRule);
			str.append("$");
			return Pattern.compile(str.toString());
		}
		str.append(escapeDot(namingRule.substring(0, start)));
		int end = namingRule.indexOf("}", start);
		// An opening brace with no closing brace gives no pattern.
		if (end == -1)
			return null;
		do {
			// A "}" found before the current "{" ends the pattern at that point.
			if (end <= start) {
				str.append("$");
				return Pattern.compile(str.toString());
			}
			String lazyGroup = "([^" + delimiter + "]+?)";
			String subName = namingRule.substring(start + 1, end);
			groupNames.add(subName);

			start = namingRule.indexOf("{", end);
			if (start == -1) {
				String last = namingRule.substring(end + 1);
				// When the text after the last placeholder contains a dot, the group also excludes
				// dots, so the extension cannot be swallowed into the value.
				if (StringUtils.contains(last, '.')) {
					str.append("([^" + delimiter + ".]+?)");
					str.append(escapeDot(last));
				} else {
					str.append(lazyGroup);
					str.append(last);
				}
				str.append("$");
				return Pattern.compile(str.toString());
			}

			// Only literals that contain a dot are dot-escaped; other literal text goes into the
			// regex unchanged.
			String lit = namingRule.substring(end + 1, start);
			if (StringUtils.contains(lit, '.')) {
				str.append("([^" + delimiter + ".]+?)");
				str.append(escapeDot(lit));
			} else {
				str.append(lazyGroup);
				str.append(lit);
			}
			end = namingRule.indexOf("}", start);
		} while (end != -1);

		return null;
	}

	/** 转义文字中的点号，使其在正则表达式中按字面匹配 */
	private String escapeDot(String value) {
		return StringUtils.replace(value, ".", "\\.");
	}

	/**
	 * Walks up the parents to the nearest RecVariation, which supplies the debug flag and the id
	 * used in log lines; returns null when there is none.
	 */
	private RecVariation getVariation()
	{
		AbstractElement parent = getParent();
		while (parent != null)
		{
			if (parent instanceof RecVariation)
				return (RecVariation)parent;
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Matches against getInputShortName(); the whole name must match because matches() is used,
	 * not find().
	 */
	boolean match(RecognitionResult result, Map<QName, Item> parameters) {
		RecVariation variation = getVariation();
		boolean debug = variation != null && variation.isDebug();

		if (debug) 
			logger.info("check filename: " + variation.getId() + " " + result.getInputShortName());			

		for (NamingPattern namingPattern : patterns) 
		{
			if (debug)
				logger.info(namingPattern.pattern + "... ");
			
			// A pattern that failed to build stops the search here, so patterns after it are never
			// tried.
			if (namingPattern.pattern == null)
				return false;

			Matcher matcher = namingPattern.pattern.matcher(result.getInputShortName());
			if (matcher.matches()) {
				if (debug)
					logger.info("matched succ:");			
				XQuerySession session = result.getSession();
				
				for (int i = 0; i < namingPattern.groupNames.size(); i++) {
					IQName name = IQName.get(namingPattern.groupNames.get(i));
					Item value = new SingleString(matcher.group(i + 1));
					parameters.put(name, value);
					// Declared as any type so later expressions that reference the name compile.
					session.getContext().declareVariable(name, XQItemType.ANY);
					
					if (debug)
						logger.info(namingPattern.groupNames.get(i) + " = " + matcher.group(i + 1));
				}
				// A ".del" match adds a _IS_DELETE variable with value "Y" alongside the captured
				// groups.
				if (namingPattern.deleted) {
					IQName name = IQName.get("_IS_DELETE");
					Item value = new SingleString("Y");
					parameters.put(name, value);
					
					session.getContext().declareVariable(name, XQItemType.ANY);
					result.setDeleted(true);
				}
				return true;
			}
			else
			{
				if (debug)
					logger.info("match fail.");			
			}
		}
		return false;
	}

}
