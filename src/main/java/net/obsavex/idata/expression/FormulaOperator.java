/*
 * Models the arithmetic and parenthesis operators. Six shared prototype instances are listed in
 * Operators. Parse and Create behave the same: known signs return a fresh copy of a prototype, so
 * the shared instances are never placed in a tree. Any other text becomes an operator whose sign
 * and description both equal that text.
 */
package net.obsavex.idata.expression;

import java.util.ArrayList;
import java.util.List;

public class FormulaOperator extends Expression {

	private String sign;
	private String description;

	public String getSign() {
		return sign;
	}

	public String getDescription() {
		return description;
	}

	public String toString() {
		return sign + " " + description;
	}

	/**
	 * Shows "==" as a single "=", and returns every other sign unchanged.
	 */
	public String getSignReadable() {
		if ("==".equals(sign))
			return "=";
		else
			return sign;
	}

	private FormulaOperator(String sign, String desc) {
		super(null);
		this.sign = sign;
		this.description = desc;
	}

	/**
	 * Prototype instances: Parse and Create hand out copies of these, so they should not be
	 * attached to a tree themselves.
	 */
	public static FormulaOperator AddOp = new FormulaOperator("+", "加");

	public static FormulaOperator MinusOp = new FormulaOperator("-", "减");

	public static FormulaOperator MultipleOp = new FormulaOperator("*", "乘");

	public static FormulaOperator DivideOp = new FormulaOperator("/", "除");

	public static FormulaOperator LeftParenthesisOp = new FormulaOperator("(",
			"左括号");

	public static FormulaOperator RighParenthesistOp = new FormulaOperator(")",
			"右括号");

	public FormulaOperator CloneNew() {
		return new FormulaOperator(sign, description);
	}

	public static FormulaOperator Parse(String text) {
		if ("+".equals(text))
			return AddOp.CloneNew();
		if ("-".equals(text))
			return MinusOp.CloneNew();
		if ("*".equals(text))
			return MultipleOp.CloneNew();
		if ("/".equals(text))
			return DivideOp.CloneNew();
		if ("(".equals(text))
			return LeftParenthesisOp.CloneNew();
		if (")".equals(text))
			return RighParenthesistOp.CloneNew();
		// An unknown sign, for example "%", gives an operator with "%" as both its sign and its
		// description.
		return new FormulaOperator(text, text);
	}

	public static FormulaOperator Create(String sign) {
		if ("+".equals(sign))
			return AddOp.CloneNew();
		if ("-".equals(sign))
			return MinusOp.CloneNew();
		if ("*".equals(sign))
			return MultipleOp.CloneNew();
		if ("/".equals(sign))
			return DivideOp.CloneNew();
		if ("(".equals(sign))
			return LeftParenthesisOp.CloneNew();
		if (")".equals(sign))
			return RighParenthesistOp.CloneNew();
		return new FormulaOperator(sign, sign);
	}

	/**
	 * Holds the six prototypes in the order they are added in the static block below. The static
	 * fields above are initialised first because they appear earlier in the class.
	 */
	public static List<FormulaOperator> Operators = new ArrayList<FormulaOperator>();

	static {
		Operators.add(AddOp);
		Operators.add(MinusOp);
		Operators.add(MultipleOp);
		Operators.add(DivideOp);
		Operators.add(LeftParenthesisOp);
		Operators.add(RighParenthesistOp);
	}

	@Override
	public String getText() {
		return this.sign;
	}

	@Override
	public String getImageKey() {
		return "Operator";
	}
}
