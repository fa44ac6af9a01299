/*
 * Configuration element for an output file, holding its name and a naming rule whose
 * {placeholders} are compiled into a regular expression. Setting the namingRule attribute compiles
 * the pattern at once. Each placeholder becomes a "(.+)" group, and its name is added to
 * variableNames in order of appearance, so group numbers line up with list positions. Text outside
 * the braces is copied into the regex as it stands.
 */
package net.obsavex.recognizer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.obsavex.xbrl.core.conformance.AbstractElement;

public class OutputFile extends AbstractElement {
	public OutputFile() {
		variableNames = new ArrayList<String>();
	}

	/**
	 * 输出文件名
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * 输出文件名的构成规则，{}内为占位符
	 * @return
	 */
	public String getNameRule() {
		return namingRule;
	}

	/**
	 * 经编译后的文件名匹配模式
	 */
	private Pattern pattern;
	/**
	 * 变量名列表
	 */
	private ArrayList<String> variableNames;

	/**
	 * For example, rule "rpt_{year}_{org}" compiles to "^rpt_(.+)_(.+)$" with variables [year,
	 * org]. A rule with no '{' matches only that exact text.
	 */
	private void compileNamePattern() {
		if (namingRule == null || namingRule.length() == 0) {
			return;
		}
		StringBuilder sb = new StringBuilder(namingRule.length()).append("^");
		int start = namingRule.indexOf("{");
		if (start != -1) {
			sb.append(namingRule.substring(0, start));
		} else {
			sb.append(namingRule);
			sb.append("$");
			pattern = Pattern.compile(sb.toString());
			return;
		}

		int end = namingRule.indexOf("}", start);
		// An unclosed brace returns before compiling, so pattern keeps its previous value, which
		// is null if none was compiled before. Names already added to variableNames stay.
		if (end == -1) {
			return;
		}
		while (true) {
			if (end <= start) {
				sb.append("$");
				break;
			}
			sb.append("(.+)");
			variableNames.add(namingRule.substring(start + 1, end));
			start = namingRule.indexOf("{", end);
			if (start == -1) {
				sb.append(namingRule.substring(end + 1));
				sb.append("$");
				break;
			} else {
				sb.append(namingRule.substring(end + 1, start));
				end = namingRule.indexOf("}", start);
				if (end == -1) {
					return;
				}
			}
		}
		pattern = Pattern.compile(sb.toString());
	}

	/**
	 * 变量名列表
	 * @return  
	 */
	public List<String> getVariableNames() {
		return variableNames;
	}

	@Override
	protected void setAttribute(String ns, String p, String l, String v) {
		if ("name".equals(l))
			name = v;
		else if ("namingRule".equals(l)) {
			namingRule = v;
			// The pattern is compiled as soon as the attribute is read, so it depends only on the
			// rule text.
			compileNamePattern();
		} else
			super.setAttribute(ns, p, l, v);
	}

	private String name;
	private String namingRule;

	/**
	 * Shared zero-length array for returning "no output files" without allocating.
	 */
	static OutputFile[] EMPTY_ARRAY = new OutputFile[0];
}
