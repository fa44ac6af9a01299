/*
 * Names the kinds of expression element, each with a fixed integer code.
 */
package net.obsavex.idata.expression;

public enum ElementType
{
	/**
	 * The codes run from 0 to 13 in declaration order, so value() here matches each constant's
	 * position.
	 */
	Null(0),
	Literal(1),
	HexLiteral(2),
	UCLiteral(3),
	Identifier(4),
	Constant(5),
	Function(6),
	Argument(7),
	GroupStart(8),
	GroupEnd(9),
	Operator(10),
	CondTrue(11),
	CondFalse(12),
	Assignment(13);

	private int value;
	public int value() {
		return value;
	}
	ElementType(int value) {
		this.value = value;
	}
}
