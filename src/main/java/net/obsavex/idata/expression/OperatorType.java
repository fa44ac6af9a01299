/*
 * Exact operation of an operator. Several symbols can share one value: both != and <> give
 * CompNotEqual, and both = and == give CompEqual.
 */
package net.obsavex.idata.expression;

public enum OperatorType
{
	Plus,
	Minus,
	Multiply,
	Divide,
	IntegerDivide,
	Remainder,
	CompEqual,
	CompNotEqual,
	CompGreater,
	CompGreaterEqual,
	CompLessThan,
	CompLessThanEqual,
	LogicalAnd,
	LogicalOr,
	BitwiseAnd,
	BitwiseOr,
	BitwiseXor,
	CondTrue,
	CondFalse,
	AssignPlus,
	AssignMinus,
	AssignMultiply,
	AssignDivide,
	AssignIntegerDivide,
	AssignRemainder
}
