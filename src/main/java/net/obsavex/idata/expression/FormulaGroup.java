/*
 * A grouping node for parenthesised subexpressions; it has no token and always prints as "(***)".
 */
package net.obsavex.idata.expression;

public class FormulaGroup extends Expression {

	public FormulaGroup() {
		super(null);
	}

	public String toString() {
		return "(***)";
	}

	public String getImageKey() {
		return "FormulaParentheses";
	}

	public Expression CloneNew() {
		return new FormulaGroup();
	}
}
