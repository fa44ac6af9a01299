/*
 * A leaf node that holds a constant as text, and prints that text unchanged.
 */
package net.obsavex.idata.expression;

public class FormulaConst extends Expression {

	private String value;

	FormulaConst(String value, RpnToken token) {
		super(token);
		this.value = value;
	}

	/**
	 * The copy keeps the value but not the token.
	 */
	public Expression CloneNew() {
		return new FormulaConst(value, null);
	}

	String getValue() {
		return value;
	}

	public String toString() {
		return value;
	}

	public String getImageKey() {
		return "Operator";
	}
}
