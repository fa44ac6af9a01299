/*
 * Coarse category of an operator, set by MathParser.CreateOperator with its exact type.
 */
package net.obsavex.idata.expression;

public enum OperatorGroup
{
	Arithmetic,
	Comparison,
	Logical,
	Bitwise,
	Conditional
}
