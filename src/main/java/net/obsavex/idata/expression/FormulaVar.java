/*
 * Models a variable reference in an expression tree, named from its token's text and optional
 * qualifier.
 */
package net.obsavex.idata.expression;

import org.apache.commons.lang3.StringUtils;

public class FormulaVar extends Expression {

	public FormulaVar(RpnToken token) {
		super(token);
	}

	/**
	 * Returns "" when there is no token or no token text. A qualifier is joined with a dot, and
	 * one leading "$" is then dropped. For example, text "$x" with no qualifier gives "x", while
	 * qualifier "a" with text "$x" gives "a.$x" unchanged.
	 */
	public String getName() {
		if (getRpnToken() == null)
			return "";
		RpnToken token = getRpnToken();
		String text = token.getStrValue();
		if (text == null)
			return "";
		String qualifier = token.getQualifier();
		String str = null;
		if (StringUtils.isEmpty(qualifier))
			str = text;
		else
			str = (qualifier + "." + text);
		if (str.startsWith("$"))
			str = str.substring(1);
		return str;
	}

	public String toString() {
		return "$" + getRpnToken().strValue;
	}
	

	public String getImageKey() {
		return "FormulaItem";
	}

	public FormulaVar cloneNew() {
		return new FormulaVar(getRpnToken());
	}

	public String getSampleData() {
		return "1";
	}

	/**
	 * Checks only the nearest FunctionCall ancestor and stops at it. It returns true when that
	 * call is a string-length or length function, matched by alias or by name.
	 */
	public boolean isLengthParam() {
		IExpression parent = getParent();

		while (parent != null) {
			if (parent instanceof FunctionCall) {
				FunctionCall fc = (FunctionCall) parent;
				if ("string-length".equals(fc.getAliasName())
						|| "length".equals(fc.getAliasName())
						|| "fn:string-length".equals(fc.getFunctionName())
						|| "length".equals(fc.getFunctionName())) {
					return true;
				}
				break;
			}
			parent = parent.getParent();
		}
		return false;
	}
}
