/*
 * Splits an expression string into RpnToken objects in one left-to-right pass, and later turns
 * operator tokens into RpnOperator objects. Tokenise reads numbers, quoted strings, $variables,
 * names, calls, parentheses, commas and operator symbols, and tags most tokens with an element
 * type and, for operators, a precedence and association. A stack of open groups lets the first two
 * commas of an if( call become conditional markers. The previous token decides whether + or - is
 * unary. CreateOperator maps operator tokens back to an OperatorType and OperatorGroup through the
 * same symbol table.
 */
package net.obsavex.idata.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 表达式标记分析：数字、字符串、$变量、函数、分组、if(条件, 真, 假)、运算符
 */
public class MathParser implements ITokeniser
{
	/**
	 * The monadic level lies above every binary level in OPERATORS (highest 14), so the sign in -2
	 * * 3 applies first. The conditional and assignment levels lie below the lowest binary level,
	 * which is 5 for ||.
	 */
	static final int MONADIC_PRECEDENCE = 16;
	static final int CONDITIONAL_PRECEDENCE = 3;
	static final int ASSIGNMENT_PRECEDENCE = 2;

	private static class OperatorDef
	{
		final String symbol;
		final OperatorType type;
		final OperatorGroup group;
		final int precedence;

		OperatorDef(String symbol, OperatorType type, OperatorGroup group, int precedence)
		{
			this.symbol = symbol;
			this.type = type;
			this.group = group;
			this.precedence = precedence;
		}

		/**
		 * An assignment is recognised by its precedence alone, so no other operator may use level
		 * 2.
		 */
		boolean isAssignment()
		{
			return precedence == ASSIGNMENT_PRECEDENCE;
		}
	}

	// two-character symbols first, so the longest one matches
	private static final OperatorDef[] OPERATORS = {
		new OperatorDef("+=", OperatorType.AssignPlus, OperatorGroup.Arithmetic, ASSIGNMENT_PRECEDENCE),
		new OperatorDef("-=", OperatorType.AssignMinus, OperatorGroup.Arithmetic, ASSIGNMENT_PRECEDENCE),
		new OperatorDef("*=", OperatorType.AssignMultiply, OperatorGroup.Arithmetic, ASSIGNMENT_PRECEDENCE),
		new OperatorDef("/=", OperatorType.AssignDivide, OperatorGroup.Arithmetic, ASSIGNMENT_PRECEDENCE),
		new OperatorDef("\\=", OperatorType.AssignIntegerDivide, OperatorGroup.Arithmetic, ASSIGNMENT_PRECEDENCE),
		new OperatorDef("%=", OperatorType.AssignRemainder, OperatorGroup.Arithmetic, ASSIGNMENT_PRECEDENCE),
		new OperatorDef("==", OperatorType.CompEqual, OperatorGroup.Comparison, 10),
		new OperatorDef("!=", OperatorType.CompNotEqual, OperatorGroup.Comparison, 10),
		new OperatorDef("<>", OperatorType.CompNotEqual, OperatorGroup.Comparison, 10),
		new OperatorDef("<=", OperatorType.CompLessThanEqual, OperatorGroup.Comparison, 11),
		new OperatorDef(">=", OperatorType.CompGreaterEqual, OperatorGroup.Comparison, 11),
		new OperatorDef("&&", OperatorType.LogicalAnd, OperatorGroup.Logical, 6),
		new OperatorDef("||", OperatorType.LogicalOr, OperatorGroup.Logical, 5),
		new OperatorDef("*", OperatorType.Multiply, OperatorGroup.Arithmetic, 14),
		new OperatorDef("/", OperatorType.Divide, OperatorGroup.Arithmetic, 14),
		new OperatorDef("\\", OperatorType.IntegerDivide, OperatorGroup.Arithmetic, 14),
		new OperatorDef("%", OperatorType.Remainder, OperatorGroup.Arithmetic, 14),
		new OperatorDef("+", OperatorType.Plus, OperatorGroup.Arithmetic, 13),
		new OperatorDef("-", OperatorType.Minus, OperatorGroup.Arithmetic, 13),
		new OperatorDef("<", OperatorType.CompLessThan, OperatorGroup.Comparison, 11),
		new OperatorDef(">", OperatorType.CompGreater, OperatorGroup.Comparison, 11),
		new OperatorDef("=", OperatorType.CompEqual, OperatorGroup.Comparison, 10),
		new OperatorDef("&", OperatorType.BitwiseAnd, OperatorGroup.Bitwise, 9),
		new OperatorDef("^", OperatorType.BitwiseXor, OperatorGroup.Bitwise, 8),
		new OperatorDef("|", OperatorType.BitwiseOr, OperatorGroup.Bitwise, 7)
	};

	/**
	 * Returns the first entry whose symbol starts at pos, so the result depends on table order: at
	 * "<=" the two-character entry is reached before "<". Null means no symbol starts there.
	 */
	private static OperatorDef findOperator(String text, int pos)
	{
		for (OperatorDef def : OPERATORS)
		{
			if (text.startsWith(def.symbol, pos)) return def;
		}
		return null;
	}

	/**
	 * Dots count as name characters, so $t.c or a.b is read as a single name.
	 */
	private static boolean isNameChar(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_' || c == '.';
	}

	public List<RpnToken> Tokenise(String tokenString)
	{
		List<RpnToken> tokens = new ArrayList<RpnToken>();
		// one entry per open parenthesis: -1 for a function or a plain group, else the commas seen in an if( group
		Stack<Integer> groups = new Stack<Integer>();
		String text = tokenString;
		int len = text.length();
		int i = 0;
		// prev is the last emitted token and is used only to tell unary from binary + and -.
		RpnToken prev = null;

		while (i < len)
		{
			char c = text.charAt(i);
			if (Character.isWhitespace(c))
			{
				i++;
				continue;
			}

			RpnToken token;
			int start = i;
			// A number starts with a digit, or with a dot followed by a digit as in .5. Digits and
			// dots are then consumed and the text is parsed as a double, so 3.14 becomes a
			// Constant with value 3.14.
			if (Character.isDigit(c) || (c == '.' && i + 1 < len && Character.isDigit(text.charAt(i + 1))))
			{
				while (i < len && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) i++;
				token = new RpnToken(text.substring(start, i));
				token.setElementType(ElementType.Constant);
				token.setConstValue(Double.parseDouble(token.getStrValue()));
			}
			else if (c == '\'' || c == '"')
			{
				// A string ends at the next occurrence of the same quote character, with no escape
				// form. The token text excludes the quotes, and a missing closing quote throws.
				int end = text.indexOf(c, i + 1);
				if (end < 0) throw new IllegalArgumentException("Unterminated string literal: " + text.substring(start));
				token = new RpnToken(text.substring(i + 1, end));
				token.setElementType(ElementType.Literal);
				i = end + 1;
			}
			else if (c == '$')
			{
				i++;
				while (i < len && isNameChar(text.charAt(i))) i++;
				// A lone $ throws; otherwise the token text is the name without the $.
				if (i == start + 1) throw new IllegalArgumentException("Variable name missing after $ at " + start);
				token = new RpnToken(text.substring(start + 1, i));
			}
			else if (Character.isLetter(c) || c == '_')
			{
				while (i < len && isNameChar(text.charAt(i))) i++;
				String name = text.substring(start, i);
				token = new RpnToken(name);
				// Only a ( directly after the name makes a call: "max (1)" with a space leaves max
				// as a plain name followed by a separate group.
				if (i < len && text.charAt(i) == '(')
				{
					i++;
					// if( becomes an ordinary GroupStart whose stack entry starts at 0 commas, so
					// that its commas can be classified below. Any other name followed by (
					// becomes a Function token and pushes -1.
					if ("if".equalsIgnoreCase(name))
					{
						token = new RpnToken("(");
						token.setElementType(ElementType.GroupStart);
						groups.push(0);
					}
					else
					{
						token.setElementType(ElementType.Function);
						groups.push(-1);
					}
				}
			}
			else if (c == '(')
			{
				i++;
				token = new RpnToken("(");
				token.setElementType(ElementType.GroupStart);
				groups.push(-1);
			}
			else if (c == ')')
			{
				i++;
				token = new RpnToken(")");
				token.setElementType(ElementType.GroupEnd);
				// An unmatched ) is still emitted, without touching the stack.
				if (!groups.isEmpty()) groups.pop();
			}
			else if (c == ',')
			{
				i++;
				token = new RpnToken(",");
				// Worked case: in if(a, b, c) the stack top is 0 at the first comma (CondTrue,
				// raised to 1) and 1 at the second (CondFalse, raised to 2). A third comma, or any
				// comma inside a function or plain group, is an Argument. In a nested max(x, y)
				// the comma sees max's own -1 entry, not the if's count.
				int commas = groups.isEmpty() ? -1 : groups.peek();
				if (commas == 0 || commas == 1)
				{
					token.setElementType(commas == 0 ? ElementType.CondTrue : ElementType.CondFalse);
					token.setPrecedence(CONDITIONAL_PRECEDENCE);
					token.setAssociation(Association.Right);
					groups.push(groups.pop() + 1);
				}
				else
					token.setElementType(ElementType.Argument);
			}
			else
			{
				OperatorDef def = findOperator(text, i);
				if (def == null) throw new IllegalArgumentException("Unexpected character '" + c + "' at " + i + ": " + text);
				i += def.symbol.length();
				token = new RpnToken(def.symbol);
				if (def.isAssignment())
				{
					token.setElementType(ElementType.Assignment);
					token.setPrecedence(def.precedence);
					token.setAssociation(Association.Right);
				}
				else if ((def.type == OperatorType.Plus || def.type == OperatorType.Minus) && !endsOperand(prev))
				{
					token.setElementType(ElementType.Operator);
					token.setPrecedence(MONADIC_PRECEDENCE);
					token.setAssociation(Association.Right);
				}
				else
				{
					// Binary operators are left-associative, so 8 - 4 - 3 groups as (8 - 4) - 3.
					token.setElementType(ElementType.Operator);
					token.setPrecedence(def.precedence);
					token.setAssociation(Association.Left);
				}
			}
			tokens.add(token);
			prev = token;
		}
		return tokens;
	}

	// true when the token closes an operand, so a following + or - is binary
	private static boolean endsOperand(RpnToken token)
	{
		// With no previous token, a following + or - is unary.
		if (token == null) return false;
		switch (token.getElementType())
		{
		case Literal:
		case HexLiteral:
		case UCLiteral:
		case Constant:
		case Identifier:
		case GroupEnd:
			return true;
		// Operators, group starts, functions and commas do not close an operand.
		default:
			return false;
		}
	}

	public RpnOperator CreateOperator(RpnToken operatorToken) throws Exception
	{
		RpnOperator op = new RpnOperator(operatorToken);
		switch (operatorToken.getElementType())
		{
		// Conditional commas need no symbol lookup; their operator type follows from the element
		// type alone.
		case CondTrue:
			op.setOpType(OperatorType.CondTrue);
			op.setOpGroup(OperatorGroup.Conditional);
			return op;
		case CondFalse:
			op.setOpType(OperatorType.CondFalse);
			op.setOpGroup(OperatorGroup.Conditional);
			return op;
		case Operator:
		case Assignment:
			// The token is matched on its exact text. Unary + and - map to Plus and Minus as well,
			// so they differ from the binary forms only in the precedence and association that
			// Tokenise set.
			for (OperatorDef def : OPERATORS)
			{
				if (def.symbol.equals(operatorToken.getStrValue()))
				{
					op.setOpType(def.type);
					op.setOpGroup(def.group);
					return op;
				}
			}
			break;
		// A Function token that reaches this method is reported as a call whose ( was never
		// closed.
		case Function:
			throw new Exception("Unmatched perentheses: " + operatorToken.getStrValue() + "(");
		default:
			break;
		}
		// Anything else, including an operator token whose text matches no table entry, is
		// rejected.
		throw new Exception("Invalid operator: " + operatorToken.getStrValue());
	}
}
