/*
 * Holds a compiled formula in two forms and evaluates it. Postfix elements appended through Add
 * are run by execute on an operand stack. Identifiers resolve through an ExecutionContext, the
 * constant pi, or one of 26 letter registers, and operators, built-in functions, conditional jumps
 * and register assignments each replace their operands with one result. Separately, the token list
 * given to setTokens is turned lazily into a tree of variables, constants, operators, groups and
 * function calls, which GetExpression, getReadableExpression and getVariables walk to rebuild text
 * or gather variable names. Registers persist across evaluations on the same instance, so a value
 * assigned in one run is seen by the next.
 */
package net.obsavex.idata.expression;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.obsavex.xbrl.core.TaxonomySet;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;

public class CompiledExpression implements IExpression {

	/**
	 * Token sequence the child tree is built from; it must be set before the first getChildren
	 * call, which reads it without a null check.
	 */
	private List<RpnToken> tokens;
	/**
	 * Postfix program run by evaluate, in the order elements were passed to Add; an empty list
	 * makes both execute overloads return an empty operand without evaluating anything.
	 */
	private List<RpnElement> rpnElements = new ArrayList<RpnElement>();

	/**
	 * Only read and written through its accessors in this class; evaluation reports its errors by
	 * throwing rather than storing them here.
	 */
	Exception occurredException;
	/**
	 * Root list of the expression tree; null until the first getChildren call builds it.
	 */
	private List<IExpression> children;

	public List<RpnElement> getRpnElements() {
		return rpnElements;
	}

	@Override
	public CompiledExpression FindModel() {
		return this;
	}

	public void Add(RpnElement child) {
		rpnElements.add(child);
	}

	public Exception getOccurredException() {
		return occurredException;
	}

	public void setOccuredException(Exception value) {
		occurredException = value;
	}

	public List<RpnToken> getTokens() {
		return tokens;
	}

	public void setTokens(List<RpnToken> value) {
		tokens = value;
	}

	@Override
	public List<IExpression> getChildren() {
		// The tree is built once, so tokens set after the first call are not reflected in it.
		if (children == null) {
			// The collection is assigned before the loop so that AddChild on this object, which
			// calls getChildren, sees a non-null list and does not start a second build.
			children = new ExpressionCollection(this);
			// 表达式对象树
			IExpression parent = this;

			// Stack of enclosing parents; this is pushed first, so one GroupEnd more than there
			// are openers returns to the root instead of emptying the stack.
			Stack<IExpression> stack = new Stack<IExpression>();
			stack.push(this);

			for (int i = 0; i < tokens.size(); i++) {
				RpnToken token = tokens.get(i);
				switch (token.getElementType()) {
				case Identifier:
					IExpression fVar = new FormulaVar(token);
					parent.AddChild(fVar);
					break;
				case Literal:
				case HexLiteral:
				case UCLiteral:
				case Constant:
					IExpression fConst = new FormulaConst(token.strValue, token);
					parent.AddChild(fConst);
					break;
				// A function call becomes the new parent, so the tokens up to the next unmatched
				// GroupEnd become its children.
				case Function:
					IExpression fCall = new FunctionCall(token);
					parent.AddChild(fCall);
					stack.push(parent);
					parent = fCall;
					break;
				case GroupStart:
					IExpression fGroup = new FormulaGroup();
					parent.AddChild(fGroup);
					stack.push(parent);
					parent = fGroup;
					break;
				// GroupEnd is the only token that pops, so it closes both groups and function
				// calls; a second unmatched one would throw EmptyStackException from Stack.pop.
				case GroupEnd:
					parent = stack.pop();
					break;
				// Operator text is parsed into a node here; tokens of any element type not listed
				// add nothing to the tree.
				case Operator:
					parent.AddChild(FormulaOperator.Parse(token.strValue));
					break;
				}
			}
		}

		return children;
	}

	@Override
	public void AddChild(IExpression expr) {
		if (expr == null)
			return;
		if (getChildren() == null)
			children = new ExpressionCollection(this);
		this.getChildren().add(expr);
	}

	/**
	 * Lookup order: a name equal to pi in any case gives Math.PI; otherwise a non-null context
	 * variable gives a string operand from its toString; otherwise a single ASCII letter reads its
	 * register, and any other name yields 0. For example the qualified token t.x resolves the name
	 * "t.x", which is not one letter, so it becomes 0 unless the context defines it.
	 */
	private RpnOperand resolveOperand(RpnToken token, ExecutionContext context) {
		String name = token.strValue;

		if (token.IsQualified()) {
			name = token.qualifier + '.' + name;
		}

		RpnOperand res = null;

		if ("pi".equals(name.toLowerCase())) {
			res = new RpnOperand(Math.PI);

		} else {
			Object obj = null;
			if (context != null)
				obj = context.GetVariable(name);

			// 数字文本或字符
			if (obj != null) {
				// 此处不区分数字文本 和 字符文本
				res = new RpnOperand(obj.toString());									
			}

			// 变量
			if (res == null) {
				double value = 0;

				if (name.length() == 1 && CharUtils.isAsciiAlpha(name.charAt(0))) {
					// Letters map to registers 0 to 25, e.g. 'B' lowercases to 'b' and gives index
					// 1; the isAsciiAlpha check keeps the index inside the array.
					int index = name.toLowerCase().charAt(0) - 'a';
					value = registers[index];
				}
				res = new RpnOperand(value);
			}
			// The name is kept on the operand because assignOperator picks the target register
			// from it; the pi operand gets no name.
			res.setFieldName(name);
		}

		return res;

	}

	/// <summary>
	/// 表达式求值，使用传入ExecutionContext上下文提供的变量
	/// </summary>
	/// <param name="context"></param>
	/// <returns></returns>
	public RpnOperand execute(ExecutionContext context) throws Exception {
		if (rpnElements.size() == 0)
			return new RpnOperand();
		// A NumberFormatException raised during evaluation becomes an empty operand; every other
		// exception propagates to the caller.
		try {
			return evaluate(rpnElements, context);
		} catch (NumberFormatException ex) {
			return new RpnOperand();
		}

	}

	/// <summary>
	/// 表达式求值，返回布尔结果
	/// </summary>
	/// <param name="context"></param>
	/// <returns></returns>
	public boolean executeAsBoolean(ExecutionContext context) throws Exception {
		// Numbers are true only when strictly positive, so -1 is false; strings are true when
		// non-empty; an operand that is neither is false.
		RpnOperand opResult = execute(context);
		if (opResult != null) {
			if (opResult.IsNumeric())
				return (opResult.numValue > 0);
			else if (opResult.IsString())
				return (!StringUtils.isEmpty(opResult.text));
		}
		return false;
	}

	/// <summary>
	/// 表达式求值，使用空的ExecutionContext上下文
	/// </summary>
	/// <returns></returns>
	public RpnOperand execute() throws Exception {
		// Unlike the overload taking a context, this does not catch NumberFormatException and uses
		// a fresh empty context, so identifiers resolve only through pi and the registers.
		if (rpnElements.size() == 0)
			return new RpnOperand();

		return evaluate(rpnElements, new ExecutionContext());
	}

	/// <summary>
	/// 表达式求值，运行堆栈算法（后序算法）
	/// </summary>
	/// <param name="elements"></param>
	/// <param name="context"></param>
	/// <returns></returns>
	private RpnOperand evaluate(List<RpnElement> elements, ExecutionContext context) throws Exception {
		// Each element either pushes one operand or, for jumps, pushes nothing; the run is valid
		// only if exactly one operand remains at the end.
		Stack<RpnOperand> stack = new Stack<RpnOperand>();
		RpnOperand newOperand = null;

		for (int i = 0; i < elements.size(); i++) {
			RpnElement element = elements.get(i);

			switch (element.elementType) {
			case Literal:
			case Constant: // 直接传递到栈
				newOperand = new RpnOperand((RpnToken) element);
				break;
			case Identifier:
				newOperand = resolveOperand((RpnToken) element, context);
				break;
			case Function:
				RpnFunction func = (RpnFunction) element;
				if (stack.size() >= func.argCount) {
					RpnOperand[] parameters = new RpnOperand[func.argCount];
					// Arguments are popped in reverse so parameters[0] is the first argument: for
					// max(3,5) the stack holds 3 then 5, and the pops fill index 1 with 5 and then
					// index 0 with 3.
					for (int j = func.argCount - 1; j >= 0; j--) {
						parameters[j] = stack.pop();
					}
					newOperand = callFunction(func, parameters);
				} else
					throwInsufficientOperands("function", element.strValue);
				break;
			case Operator:
				RpnOperator op = (RpnOperator) element;
				RpnOperand rightOp = null;
				RpnOperand leftOp = null;
				// A monadic operator takes one operand and uses 0 as its left side, so unary minus
				// on 5 computes 0 - 5 = -5. On an empty stack it falls to the two-operand check,
				// fails it and throws.
				if (op.IsMonadic() && stack.size() >= 1) {
					// 单目运算符：左操作数为0
					leftOp = new RpnOperand(0.0);
					rightOp = stack.pop();
				} else if (stack.size() >= 2) {
					rightOp = stack.pop();
					leftOp = stack.pop();
				}
				if (leftOp != null) {
					newOperand = applyOperator(op, leftOp, rightOp);
				} else
					throwInsufficientOperands("operator", element.strValue);
				break;
			case CondTrue:
			case CondFalse:// IF THEN 判断
				op = (RpnOperator) element;
				if (stack.size() < 1)
					throwInsufficientOperands("operator", element.strValue);
				// Setting i to condGoto - 1 makes the loop increment land exactly on condGoto.
				// CondTrue pops the condition and jumps only when it is exactly 0; CondFalse jumps
				// without popping anything.
				if (op.opType == OperatorType.CondTrue) {
					if (stack.pop().numValue == 0) // if false then goto condGoto
						i = op.condGoto - 1;
				} else// unconditional jump to condGoto
					i = op.condGoto - 1;
				// 跳转不产生结果，不入栈
				continue;
			case Assignment:// 变量赋值
				// Needs both the target operand, whose field name selects the register, and the
				// value to store or combine.
				if (stack.size() > 1) {
					rightOp = stack.pop();
					leftOp = stack.pop();
					newOperand = assignOperator((RpnOperator) element, leftOp, rightOp);
				} else
					throwInsufficientOperands("assignment", element.strValue);
				break;
			}

			stack.push(newOperand);
		}

		// Leftover or missing operands, e.g. two literals with no operator between them, are
		// reported as a result error.
		if (stack.size() != 1)
			throwInsufficientOperands("result", "");

		return stack.pop();
	}

	/**
	 * Always throws, which is what stops callers from going on with null operands after an arity
	 * check fails.
	 */
	private void throwInsufficientOperands(String type, String elementValue) throws Exception {
		throw new Exception(String.format("Insufficiant operands on stack for %s: %s", type, elementValue));
	}

	/// <summary>
	/// 变量赋值(仅仅字母变量)
	/// </summary>
	/// <param name="op"></param>
	/// <param name="leftOperand"></param>
	/// <param name="rightOperand"></param>
	/// <returns></returns>
	private RpnOperand assignOperator(RpnOperator op, RpnOperand leftOperand, RpnOperand rightOperand) {
		// Only the first character of the target's field name picks the register, so a name such
		// as "ab" uses register 0. The register is read before the update, so compound forms
		// combine with the old value.
		int registerNum = leftOperand.getFieldName().toLowerCase().charAt(0) - 'a';

		double result = rightOperand.numValue;
		double register = registers[registerNum];

		// Any other assignment type leaves result as the right value, a plain store. With register
		// a at 2, a += 3 stores and returns 5; AssignIntegerDivide truncates toward zero, so 7
		// divided by 2 stores 3.
		switch (op.opType) {
		case AssignPlus:
			result = register + result;
			break;
		case AssignMinus:
			result = register - result;
			break;
		case AssignMultiply:
			result = register * result;
			break;
		case AssignDivide:
			result = register / result;
			break;
		case AssignIntegerDivide:
			result = (int) (register / result);
			break;
		case AssignRemainder:
			result = register % result;
			break;
		}

		// Registers belong to this instance and are never reset here, so the stored value carries
		// into later execute calls.
		registers[registerNum] = result;

		return new RpnOperand(result);
	}

	/// <summary>
	/// 处理运算符：算术、比较、逻辑、按位
	/// </summary>
	/// <param name="op"></param>
	/// <param name="leftOperand"></param>
	/// <param name="rightOperand"></param>
	/// <returns></returns>
	private RpnOperand applyOperator(RpnOperator op, RpnOperand leftOperand, RpnOperand rightOperand) throws Exception {
		RpnOperand result = null;

		// Dispatches on the operator's group; any group outside the four handled here throws.
		switch (op.opGroup) {
		case Arithmetic:
			result = applyArithmetic(op, leftOperand, rightOperand);
			break;
		case Comparison:
			result = applyComparison(op, leftOperand, rightOperand);
			break;
		case Logical:
			result = applyLogical(op, leftOperand, rightOperand);
			break;
		case Bitwise:// 按位操作
			result = applyBitwise(op, leftOperand, rightOperand);
			break;
		default:
			throw new Exception("Invalid operator: " + op.toString());
		}

		return result;
	}

	/// <summary>
	/// 算术
	/// </summary>
	/// <param name="op"></param>
	/// <param name="leftOperand"></param>
	/// <param name="rightOperand"></param>
	/// <returns></returns>
	private RpnOperand applyArithmetic(RpnOperator op, RpnOperand leftOperand, RpnOperand rightOperand) throws Exception {
		double result = 0;
		String strResult = "";
		double left = leftOperand.getNumValue();
		double right = rightOperand.getNumValue();
		boolean opNaN = false; // NaN的场景
		// A NaN numeric value is allowed only for Plus, which then joins the two text values; any
		// other operator with a NaN side throws. Either side being NaN is enough, so one numeric
		// and one NaN operand also concatenate their texts.
		if (Double.isNaN(left) || Double.isNaN(right)) {
			if (op.opType == OperatorType.Plus) {
				opNaN = true;
			} else
				throw new Exception("Invalid Nan operation: " + op.strValue);
		}

		switch (op.opType) {
		case Plus:
			if (opNaN) {
				strResult = leftOperand.text + rightOperand.text;
			} else
				result = leftOperand.numValue + rightOperand.numValue;
			break;
		case Minus:
			result = leftOperand.numValue - rightOperand.numValue;
			break;
		case Multiply:
			result = leftOperand.numValue * rightOperand.numValue;
			break;
		case Divide:
		case IntegerDivide:
			// Division follows double rules, so dividing by zero gives an infinity or NaN instead
			// of throwing. IntegerDivide then casts to int, truncating toward zero: 7/2 = 3.5
			// gives 3 and -7/2 gives -3, while an infinity saturates to Integer.MAX_VALUE or
			// MIN_VALUE and NaN becomes 0.
			result = leftOperand.numValue / rightOperand.numValue;
			if (op.opType == OperatorType.IntegerDivide)
				result = (int) result;
			break;
		case Remainder:
			// Java's % on doubles keeps the sign of the left side: -7 % 3 = -1.
			result = leftOperand.numValue % rightOperand.numValue;
			break;
		}

		RpnOperand res = null;
		if (opNaN)
			res = new RpnOperand(strResult);
		else
			res = new RpnOperand(result);
		return res;
	}

	/// <summary>
	/// 比较
	/// </summary>
	/// <param name="op"></param>
	/// <param name="leftOperand"></param>
	/// <param name="rightOperand"></param>
	/// <returns></returns>
	private RpnOperand applyComparison(RpnOperator op, RpnOperand leftOperand, RpnOperand rightOperand) {
		int compare;

		// Text is compared only when both operands are flagged as strings, in String.compareTo
		// order; a mix falls back to Double.compare on the numeric values, which ranks NaN above
		// every number and -0.0 below 0.0.
		if (leftOperand.stringFlag && rightOperand.stringFlag)
			compare = leftOperand.text.compareTo(rightOperand.text);
		else
			compare = Double.compare(leftOperand.numValue, rightOperand.numValue);

		// The result is 1.0 for true and 0.0 for false, the encoding that CondTrue tests against 0
		// and applyLogical tests against 1.
		double result = 0.0;
		switch (op.opType) {
		case CompEqual:
			if (compare == 0)
				result = 1.0;
			break;
		case CompNotEqual:
			if (compare != 0)
				result = 1.0;
			break;
		case CompGreater:
			if (compare > 0)
				result = 1.0;
			break;
		case CompGreaterEqual:
			if (compare >= 0)
				result = 1;
			break;
		case CompLessThan:
			if (compare < 0)
				result = 1;
			break;
		case CompLessThanEqual:
			if (compare <= 0)
				result = 1;
			break;
		}

		return new RpnOperand(result);
	}

	/// <summary>
	/// 按位
	/// </summary>
	/// <param name="op"></param>
	/// <param name="leftOperand"></param>
	/// <param name="rightOperand"></param>
	/// <returns></returns>
	private RpnOperand applyBitwise(RpnOperator op, RpnOperand leftOperand, RpnOperand rightOperand) throws Exception {
		long result = 0;
		long value1 = 0;
		long value2 = 0;

		double left = leftOperand.numValue;
		double right = rightOperand.numValue;
		if (Double.isNaN(left) || Double.isNaN(right))
			throw new Exception("Bitwise operation not defined for strings");
		else {
			// Rounding and then stepping down when rounding went up yields the floor: 2.5 rounds
			// to 3, which exceeds 2.5, so it becomes 2; -2.5 rounds to -2 and becomes -3.
			double doubleLeft = Math.round(left);
			if (doubleLeft > left)
				doubleLeft--;
			double doubleRight = Math.round(right);
			if (doubleRight > right)
				doubleRight--;

			value1 = (long) (doubleLeft);
			value2 = (long) (doubleRight);
		}
		// Only And, Or and Xor produce a value; any other bitwise type gives 0. Example: 6 & 3 =
		// 2, 6 | 3 = 7, 6 ^ 3 = 5.
		switch (op.opType) {
		case BitwiseAnd:
			result = value1 & value2;
			break;
		case BitwiseOr:
			result = value1 | value2;
			break;
		case BitwiseXor:
			result = value1 ^ value2;
			break;
		}

		return new RpnOperand(result);
	}

	/// <summary>
	/// 逻辑
	/// </summary>
	/// <param name="op"></param>
	/// <param name="leftOperand"></param>
	/// <param name="rightOperand"></param>
	/// <returns></returns>
	private RpnOperand applyLogical(RpnOperator op, RpnOperand leftOperand, RpnOperand rightOperand) {
		double result = 0;
		boolean rightBool = false;
		boolean leftBool = false;

		// Only an exact 1 counts as true here, so 2 is false, unlike executeAsBoolean where any
		// positive number is true.
		if (rightOperand.numValue == 1)
			rightBool = true;
		if (leftOperand.numValue == 1)
			leftBool = true;

		// Both sides were already evaluated on the stack before this call, so there is no
		// short-circuit; logical types other than And and Or yield 0.
		switch (op.opType) {
		case LogicalAnd:
			if (leftBool && rightBool)
				result = 1.0;
			break;
		case LogicalOr:
			if (leftBool || rightBool)
				result = 1.0;
			break;
		}

		return new RpnOperand(result);
	}

	/// <summary>
	/// 函数调用
	/// </summary>
	/// <param name="func"></param>
	/// <param name="operands"></param>
	/// <returns></returns>
	private RpnOperand callFunction(RpnFunction func, RpnOperand[] operands) throws Exception {
		// Result starts as a boxed 0 and becomes a numeric operand if it ends as a Number and a
		// text operand otherwise, so each branch must leave either a Number or a String.
		Object result = 0;
		boolean paramError = false;
		// Function names match case-insensitively.
		String fname = func.getName().toLowerCase();
		if ("min".equals(fname)) {
			if (operands.length != 2)
				paramError = true;
			else
				result = Math.min(operands[0].numValue, operands[1].numValue);
		} else if ("max".equals(fname)) {
			if (operands.length != 2)
				paramError = true;
			else
				result = Math.max(operands[0].numValue, operands[1].numValue);
		} else if ("sin".equals(fname)) {
			if (operands.length != 1)
				paramError = true;
			else
				result = Math.sin(operands[0].numValue);
		} else if ("abs".equals(fname)) {
			if (operands.length != 1)
				paramError = true;
			else
				result = Math.abs(operands[0].numValue);
		} else if ("length".equals(fname)) {
			// length counts the characters of the text value; null or empty text gives 0.
			if (operands.length != 1)
				paramError = true;
			else
				result = StringUtils.isEmpty(operands[0].text) ? 0 : operands[0].text.length();
		} else if ("trim".equals(fname)) {
			if (operands.length != 1)
				paramError = true;
			else
				result = StringUtils.isEmpty(operands[0].text) ? "" : operands[0].text.trim();
		} else if ("trunc".equals(fname)) {
			// trunc casts to int, cutting toward zero: -2.7 gives -2.
			if (operands.length != 1)
				paramError = true;
			else
				result = (int) operands[0].numValue;
		} else if ("round".equals(fname)) {
			// round needs exactly two arguments, the value and the number of decimal places.
			// BigDecimal.valueOf works from the double's shortest decimal form, so round(2.345, 2)
			// rounds half up to 2.35.
			if (operands.length == 1)
				paramError = true;
			else if (operands.length == 2) {
				result = BigDecimal.valueOf(operands[0].numValue).setScale((int) operands[1].numValue, RoundingMode.HALF_UP);
			} else
				paramError = true;
		} else if ("sum".equals(fname)) {// sum(1,2,...)
			// sum accepts any argument count; with no arguments it returns 0.
			double sum = 0;
			for (RpnOperand opd : operands) {
				sum += opd.numValue;
			}
			result = sum;
		}
		else if ("join".equals(fname)) {  //join('','','',';')
			String strResult = null;
			if (operands.length > 1) {
				// The last argument is the delimiter; empty values are skipped, and the result
				// gets one trailing delimiter unless it already ends with it. Example:
				// join('A','','B',';') gives "A;B;".
				String delimit = operands[operands.length-1].getStrValue();
				StringBuilder sBuilder = new StringBuilder();
				for (int i = 0; i < operands.length - 1; i++) {
					String opd = operands[i].getStrValue();
					if (StringUtils.isEmpty(opd)) 
						continue;
					if (sBuilder.length()!=0)
						sBuilder.append(delimit);
					sBuilder.append(opd);
				}
				strResult = sBuilder.toString();
				if (strResult.length() > 0 && delimit != null && delimit.length() > 0) {
					if (!strResult.endsWith(delimit))
						 strResult += delimit;
				}
				result = strResult;
			} else
				paramError = true;
		}
		else
			throw new Exception("Undefined function: " + func.getName());

		// Arity problems are flagged inside the branches and thrown here, so every function shares
		// one message that includes the count received.
		if (paramError)
			throw new Exception("Incorrect number of arguments passed to function: " + func.getName() + " ("
					+ operands.length + ")");

		RpnOperand res;
		if (result instanceof Number) {
			res = new RpnOperand(((Number) result).doubleValue());
		} else
			res = new RpnOperand((String) result);
		return res;
	}

	@Override
	public String getImageKey() {
		return "FormulaExpression";
	}

	/**
	 * Writes the subtree under rootExpr in operator-syntax form, recursing into groups and calls.
	 * Variables print as their sample data when sample is true and as a $-prefixed token name
	 * otherwise; constants and operators are padded with spaces, and nodes of any other type print
	 * nothing.
	 */
	private void appendSampleExpression(IExpression rootExpr, StringBuilder sb, boolean sample) {
		for (IExpression expr : rootExpr.getChildren()) {
			FormulaVar varExpr = (expr instanceof FormulaVar) ? (FormulaVar) expr : null;
			if (varExpr != null)
				sb.append(sample ? varExpr.getSampleData() : " $" + varExpr.getRpnToken().getStrValue());
			else {
				FormulaOperator opExpr = (expr instanceof FormulaOperator) ? (FormulaOperator) expr : null;
				if (opExpr != null) {
					sb.append(" ").append(opExpr.getSign()).append(" ");
				} else {
					FormulaConst constExpr = (expr instanceof FormulaConst) ? (FormulaConst) expr : null;
					if (constExpr != null)
						sb.append(" ").append(constExpr.getValue()).append(" ");
					else {
						FormulaGroup gexpr = (expr instanceof FormulaGroup) ? (FormulaGroup) expr : null;
						if (gexpr != null) {
							sb.append(" ( ");
							if (expr.getChildren().size() > 0)
								appendSampleExpression(expr, sb, sample);
							sb.append(" ) ");
						} else {
							FunctionCall fcexpr = (expr instanceof FunctionCall) ? (FunctionCall) expr : null;
							if (fcexpr != null) {
								sb.append(fcexpr.FunctionName).append(" ( ");
								if (expr.getChildren().size() > 0)
									appendSampleExpression(expr, sb, sample);
								sb.append(" ) ");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same walk as appendSampleExpression, but variables print through their toString and
	 * operators through their readable sign; the taxonomy set is handed down to each recursive
	 * call.
	 */
	private void appendReadableExpression(IExpression rootExpr, StringBuilder sb, TaxonomySet dts) {
		for (IExpression expr : rootExpr.getChildren()) {
			FormulaVar varExpr = (expr instanceof FormulaVar) ? (FormulaVar) expr : null;
			if (varExpr != null)
				sb.append(varExpr.toString());
			else {
				FormulaOperator opExpr = (expr instanceof FormulaOperator) ? (FormulaOperator) expr : null;
				if (opExpr != null) {
					sb.append(" ").append(opExpr.getSignReadable()).append(" ");
				} else {
					FormulaConst constExpr = (expr instanceof FormulaConst) ? (FormulaConst) expr : null;
					if (constExpr != null) {
						sb.append(" ").append(constExpr.getValue()).append(" ");
					} else {
						FormulaGroup gexpr = (expr instanceof FormulaGroup) ? (FormulaGroup) expr : null;
						if (gexpr != null) {
							sb.append(" (");
							if (expr.getChildren().size() > 0)
								appendReadableExpression(expr, sb, dts);
							sb.append(") ");
						} else {
							FunctionCall fcexpr = (expr instanceof FunctionCall) ? (FunctionCall) expr : null;
							if (fcexpr != null) {
								sb.append(fcexpr.FunctionName).append(" (");
								if (expr.getChildren().size() > 0)
									appendReadableExpression(expr, sb, dts);
								sb.append(") ");
							}
						}
					}
				}
			}
		}
	}

	
	
	/// <summary>
	/// 返回表达式对象树相对应的表达式，check确保表达式正确，变量字段全部置为1
	/// </summary>
	/// <param name="check">true: all variable fields is 1 </param>
	/// <returns></returns>
	public String GetExpression(boolean check) {
		// The top level is walked here and nested groups and calls through appendSampleExpression
		// with check as its sample flag, so a top-level variable prints as 1 under check while a
		// nested one prints its sample data. With check false, a tree for $x + 2 gives " $x", " +
		// " and " 2 " joined in that order.
		if (this.getChildren()==null)
			return null;
		
		StringBuilder sb = new StringBuilder();
		for (IExpression expr : getChildren())
		{
		  FormulaVar varExpr = (expr instanceof FormulaVar) ? (FormulaVar)expr :null;
		  if (varExpr != null)
			  sb.append(check ? "1" : " $" + varExpr.getRpnToken().strValue);
		  else
		  {
			FormulaOperator opExpr = (expr instanceof FormulaOperator) ? (FormulaOperator)expr :null;
			if (opExpr != null)
			{
			  sb.append(" ").append(opExpr.getSign()).append(" ");
			}
			else
			{
			  FormulaConst constExpr = (expr instanceof FormulaConst) ? (FormulaConst)expr :null;
			  if (constExpr != null)
				  sb.append(" ").append(constExpr.getValue()).append(" ");
			  else
			  {
				FormulaGroup gexpr = (expr instanceof FormulaGroup) ? (FormulaGroup)expr :null;
				if (gexpr != null)
				{
				  sb.append(" ( ");
				  if (expr.getChildren() != null && expr.getChildren().size()>0)
					appendSampleExpression(expr, sb, check);
				  sb.append(" ) ");
				}
				else
				{
				  FunctionCall fcexpr = (expr instanceof FunctionCall) ? (FunctionCall)expr :null;
				  if (fcexpr != null)
				  {
					sb.append(fcexpr.FunctionName).append( " ( ");
					if (expr.getChildren().size() > 0)
					  appendSampleExpression(expr, sb, check);
					sb.append(" ) ");
				  }
				}
			  }
			}
		  }
		}
		return sb.toString();
	}

	/// <summary>
	/// 相对表达式
	/// </summary>
	/// <param name="dts"></param>
	/// <returns></returns>
	public String getReadableExpression(TaxonomySet dts)
	{
		// Display counterpart of GetExpression: variables use toString, operators their readable
		// sign, and nested parts go through appendReadableExpression.
		if (getChildren() == null)
			return "";
		
		StringBuilder sb = new StringBuilder();
		for (IExpression expr : getChildren())
		{
		  FormulaVar varExpr = (expr instanceof FormulaVar) ? (FormulaVar)expr :null;
		  if (varExpr != null) {
			  sb.append(varExpr.toString());
		  } else
		  {
			FormulaOperator opExpr = (expr instanceof FormulaOperator) ? (FormulaOperator)expr :null;
			if (opExpr != null)
			{
			  sb.append(" ").append(opExpr.getSignReadable()).append(" ");
			}
			else
			{
			  FormulaConst constExpr = (expr instanceof FormulaConst) ? (FormulaConst)expr :null;
			  if (constExpr != null)
				  sb.append(" ").append(constExpr.getValue()).append(" ");
			  else
			  {
				FormulaGroup gexpr = (expr instanceof FormulaGroup) ? (FormulaGroup)expr :null;
				if (gexpr != null)
				{
				  sb.append( " (");
				  if (expr.getChildren() != null && expr.getChildren().size() > 0)
					appendReadableExpression(expr, sb, dts);
				  sb.append( ") ");
				}
				else
				{
				  FunctionCall fcexpr = (expr instanceof FunctionCall) ? (FunctionCall)expr :null;
				  if (fcexpr != null)
				  {
					sb.append(fcexpr.FunctionName).append(" (");
					if (expr.getChildren().size() > 0)
					  appendReadableExpression(expr, sb, dts);
					sb.append(") ");
				  }
				}
			  }
			}
		  }
		}
		return sb.toString();
	}

	/// <summary>
	/// 数字代替存放寄存器
	/// </summary>
	private double[] registers = new double[26];

	@Override
	public String getText() {
		return "校验表达式";
	}

	@Override
	public int IndexOf(IExpression child) {
		// Returns -1 for a null child or one not in the list; calling getChildren first makes sure
		// children has been built before indexOf reads it.
		if (getChildren() == null || child==null)
			return -1;
		
		return children.indexOf(child);
	}

	@Override
	public void Insert(int index, IExpression expr) {
		if (expr == null)
			return;
		if (getChildren() == null)
			children = new ExpressionCollection(this);
		// Unlike AddChild, insertion also sets the child's parent to this root.
		this.getChildren().add(index,expr);
		expr.setParent(this);
	}

	@Override
	public IExpression getParent() {
		//CompiledExpression为根节点
		return null;
	}

  /**
   * The root has no parent, so any value passed here is ignored.
   */
  @Override
  public void setParent(IExpression value) {
  }
  
	@Override
	public IExpression getNextExpression() {
		return null;
	}

	/**
	 * 获取表达式所有指标变量
	 */
	public Set<String> getVariables() {
		// Top-level variable names lose one leading $, and other nodes with children are searched
		// by collectVariables; a name met twice is stored once because the result is a set.
		Set<String> set = new HashSet<String>();
		for (IExpression expr : getChildren()) {
			FormulaVar fVar = (expr instanceof FormulaVar) ?  (FormulaVar)expr : null;
			if (fVar !=null) {
				String strVar = fVar.getName();
				strVar = strVar.startsWith("$") ? strVar.substring(1) : strVar;
				set.add(strVar);
			}
			else {
				if (expr.getChildren()!=null)
					collectVariables(expr, set);
			}
		}
		return set;
	}
	
	/**
	 * Depth-first gather of variable names under parent, descending into any node whose child list
	 * is not null.
	 */
	private void collectVariables(IExpression parent,Set<String> vars) {
		for (IExpression expr : parent.getChildren()) {
			FormulaVar fVar = (expr instanceof FormulaVar) ? (FormulaVar)expr : null;
			if (fVar !=null) {
				vars.add(fVar.getName());
			}
			else if (expr.getChildren() != null)
				collectVariables(expr, vars);
		}
	}

	
	
	/**
	 * Demonstration entry point: compiles a join-style call, collects its variables, evaluates it
	 * with an empty context and prints the string value.
	 */
	public static void main(String[] args) throws Exception {
		String expression = "string-join('A','B','C','；')";
		CompiledExpression cpl = Parser.compile(expression);
		Set<String> varSet = cpl.getVariables();
		ExecutionContext context = new ExecutionContext();
		RpnOperand opr= cpl.execute(context);
		System.out.println(opr.getStrValue());
	}

}
