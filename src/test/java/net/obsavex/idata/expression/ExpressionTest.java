/*
 * Tests Parser.compile and CompiledExpression: evaluation with variables from an ExecutionContext,
 * operator precedence and unary signs, if() conditionals, built-in functions and constants,
 * registers changed by assignment operators, and the formula tree that getChildren exposes. Error
 * messages are checked by their prefix.
 */
package net.obsavex.idata.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class ExpressionTest {

	/**
	 * Takes alternating name and value arguments; an odd count would index past the end of the
	 * array.
	 */
	private static ExecutionContext context(Object... nameValues) {
		ExecutionContext ctx = new ExecutionContext();
		for (int i = 0; i < nameValues.length; i += 2)
			ctx.setVariable((String) nameValues[i], nameValues[i + 1]);
		return ctx;
	}

	private static String eval(String expr, Object... nameValues) throws Exception {
		return Parser.compile(expr).execute(context(nameValues)).getStrValue();
	}

	/**
	 * Only the start of the message is compared, and the full message is used as the assertion
	 * text.
	 */
	private static void assertFails(String expr, String message) {
		try {
			Parser.compile(expr).execute(new ExecutionContext());
			fail("no error for " + expr);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void evaluatesWithVariables() throws Exception {
		assertEquals("19", eval("$a * $b - 1", "a", 4, "b", 5));
		// The dotted name is stored as one variable, and $t.c resolves to it; the text "2" plus 1
		// gives 3.
		assertEquals("3", eval("$t.c + 1", "t.c", "2"));
		CompiledExpression cond = Parser.compile("$s = 'x'");
		assertTrue(cond.executeAsBoolean(context("s", "x")));
		assertFalse(cond.executeAsBoolean(context("s", "y")));
		RpnOperand operand = new RpnOperand(5);
		// Setting a string value makes a numeric operand non-numeric.
		operand.SetValue("abc");
		assertFalse(operand.IsNumeric());
	}

	@Test
	public void mainPrintsJoinedText() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			CompiledExpression.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// The printed text is trimmed before comparing, so line endings do not matter.
		assertEquals("A；B；C；", out.toString("UTF-8").trim());
	}

	@Test
	public void operatorPrecedenceAndUnary() throws Exception {
		assertEquals("7", eval("1 + 2 * 3"));
		assertEquals("9", eval("(1 + 2) * 3"));
		assertEquals("3", eval("-2 + 5"));
		assertEquals("-6", eval("2 * -3"));
		// Left association: (8 - 4) - 3 = 1, not 8 - (4 - 3) = 6.
		assertEquals("1", eval("8 - 4 - 3"));
		// A backslash is integer division, 7 \ 2 = 3; % is the remainder, 7 % 4 = 3.
		assertEquals("3", eval("7 \\ 2"));
		assertEquals("3", eval("7 % 4"));
		assertEquals("2.5", eval("10 / 4"));
		// Bitwise examples: 110 & 011 = 010 (2), 110 | 011 = 111 (7), 110 ^ 011 = 101 (5).
		assertEquals("2", eval("6 & 3"));
		assertEquals("7", eval("6 | 3"));
		assertEquals("5", eval("6 ^ 3"));
		assertEquals("ab", eval("'a' + \"b\""));
		// The word operators and and or are accepted, and executeAsBoolean runs with a null
		// context when no variables are used.
		assertTrue(Parser.compile("length('abc') > 2 and 1 = 1").executeAsBoolean(null));
		// && binds tighter than or: (1 >= 2 && 1 == 1) or (3 <> 4) is false or true, so true.
		assertTrue(Parser.compile("1 >= 2 && 1 == 1 or 3 <> 4").executeAsBoolean(null));
		assertFalse(Parser.compile("1 != 1 || 2 <= 1").executeAsBoolean(null));
		CompiledExpression notEqual = Parser.compile("1 != 2");
		((RpnOperator) notEqual.getRpnElements().get(2)).Negate();
		assertEquals("0", notEqual.execute().getStrValue());
	}

	@Test
	public void conditionalChoosesBranch() throws Exception {
		CompiledExpression expr = Parser.compile("if($v = 'true', 'yes', 'no')");
		assertEquals("yes", expr.execute(context("v", "true")).getStrValue());
		assertEquals("no", expr.execute(context("v", "false")).getStrValue());
		// The if value takes part in arithmetic: 1 > 2 is false, so 20 + 1 = 21.
		assertEquals("21", eval("if(1 > 2, 10, 20) + 1"));
		assertEquals("11", eval("if(2 > 1, 10, 20) + 1"));
		// A condition of 1 counts as true, and a branch may be a parenthesised group.
		assertEquals("6", eval("if(1, 1, (2)) + 5"));
		// a = 1 is true, so the inner if is chosen; b = 1 is false there, giving y.
		assertEquals("y", eval("if($a = 1, if($b = 1, 'x', 'y'), 'z')", "a", 1, "b", 2));
	}

	@Test
	public void functionsConstantsAndRegisters() throws Exception {
		assertEquals("9", eval("max(3, 9)"));
		assertEquals("1", eval("min(4, abs(-1))"));
		assertEquals("3.14", eval("round(3.14159, 2)"));
		// The expected 2.68 is half-up rounding on the decimal text, although the double nearest
		// 2.675 lies just below it.
		assertEquals("2.68", eval("round(2.675, 2)"));
		assertEquals("6", eval("sum(1, 2, 3)"));
		assertEquals("5", eval("abs((0 - 5))"));
		assertEquals("4", eval("max((1 + 2), 4)"));
		assertEquals("3", eval("sum(1, (2))"));
		assertEquals("2", eval("max(if(1, 2, 3), 1)"));
		assertEquals("3", eval("length(('abc'))"));
		// trunc(3.9) = 3, plus the length 1 of trim(' x '), gives 4.
		assertEquals("4", eval("trunc(3.9) + string-length(trim(' x '))"));
		// The last argument is the separator, and it is expected after every item, including the
		// last.
		assertEquals("A,B,", eval("fn:string-join('A', 'B', ',')"));
		assertEquals(String.valueOf(Math.PI), eval("pi"));
		// A name without $ is a register that keeps its value between runs of the same compiled
		// expression: 0 + 6 = 6, then 6 + 6 = 12.
		CompiledExpression reg = Parser.compile("a += 2 * 3");
		assertEquals("6", reg.execute().getStrValue());
		assertEquals("12", reg.execute().getStrValue());
		// With a starting at 0 in this new expression: a += 7 gives 7, then a \= 2 gives 7 \ 2 =
		// 3, and 7 + 3 = 10.
		assertEquals("10", eval("(a += 7) + (a \\= 2)"));
	}

	@Test
	public void inspectsCompiledExpression() throws Exception {
		CompiledExpression expr = Parser.compile("$a + max($b, 2)");
		// Variable names are reported without the $ sign.
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), expr.getVariables());
		List<IExpression> children = expr.getChildren();
		assertEquals(3, children.size());
		assertEquals("$a", children.get(0).toString());
		assertEquals("+", ((FormulaOperator) children.get(1)).getSign());
		FunctionCall call = (FunctionCall) children.get(2);
		assertEquals("max", call.getFunctionName());
		assertEquals(2, call.getChildren().size());
		// GetExpression(true) is expected to show each variable as 1 and to drop the commas;
		// getReadableExpression keeps the names.
		assertEquals("1 + max ( 1 2 )", expr.GetExpression(true).trim().replaceAll("\\s+", " "));
		assertEquals("$a + max ($b 2 )", expr.getReadableExpression(null).trim());
		FormulaGroup group = (FormulaGroup) Parser.compile("($x - 1) * 2").getChildren().get(0);
		assertEquals(3, group.getChildren().size());
		assertEquals("加", FormulaOperator.Parse("1+2".substring(1, 2)).getDescription());
		assertEquals("减", FormulaOperator.Create("1-2".substring(1, 2)).getDescription());
		FormulaVar a = (FormulaVar) children.get(0);
		// setParent moves the node: it is appended at the end of the new parent's children (index
		// 2) and removed from its old parent, which drops from 3 children to 2.
		a.setParent(call);
		assertSame(a, call.getChildren().get(2));
		assertEquals(2, expr.getChildren().size());
		FormulaGroup inserted = new FormulaGroup();
		// Insert sets the parent, and a later setParent takes the node out of this group again.
		inserted.Insert(0, a);
		assertSame(inserted, a.getParent());
		FormulaGroup empty = new FormulaGroup();
		a.setParent(empty);
		assertSame(a, empty.getChildren().get(0));
		assertTrue(inserted.getChildren().isEmpty());
	}

	@Test
	public void reportsErrors() {
		// Each case leaves one construct unbalanced, undefined, wrongly used or unknown.
		assertFails("(1 + 2", "Unmatched perentheses");
		assertFails("1 + 2)", "Unmatched perentheses");
		assertFails("max(1, 2", "Unmatched perentheses");
		assertFails("foo(1)", "Undefined function");
		assertFails("abs(1, 2)", "Incorrect number of arguments");
		assertFails("1 +", "Insufficiant operands");
		assertFails("1 # 2", "Unexpected character");
	}
}
