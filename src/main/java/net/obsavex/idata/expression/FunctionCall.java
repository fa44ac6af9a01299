/*
 * Models a function call node. It also keeps a fixed registry, Calls, of five built-in functions,
 * each with a full name, an alias and an argument count of 1.
 */
package net.obsavex.idata.expression;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FunctionCall extends Expression {

	public String FunctionName;
	public int ArgCount;

	private String alias;


	public String getAliasName() {
		return alias;

	}

	public FunctionCall(String funcName, RpnToken token) {
		super(token);
		FunctionName = funcName;
	}

	public String getFunctionName() {
		return FunctionName;
	}

	public FunctionCall(String funcName, int argCount, RpnToken token) {
		super(token);
		this.FunctionName = funcName;
		this.ArgCount = argCount;
	}

	/**
	 * Sets the alias and returns this node, so registrations can be chained.
	 */
	public FunctionCall Alias(String alias) {
		this.alias = alias;
		return this;
	}

	public FunctionCall(RpnToken token) {
		super(token);
		this.FunctionName = (token != null) ? token.getStrValue() : null;
	}

	/**
	 * The copy keeps the name and alias but not the token. ArgCount is not copied, so the copy's
	 * count is 0.
	 */
	public FunctionCall CloneNew() {
		FunctionCall ret = new FunctionCall(this.FunctionName, null);
		ret.alias = this.alias;
		return ret;
	}

	/**
	 * Matches the alias or the full name. For example, "trunc" and "fn:floor" both return
	 * truncFunction. The shared registry instance is returned, not a copy, and null is returned
	 * when nothing matches.
	 */
	public static FunctionCall Parse(String funName) {
		for (FunctionCall fc : Calls) {
			if (StringUtils.equals(fc.getAliasName(), funName)
					|| StringUtils.equals(fc.FunctionName, funName)) {
				return fc;
			}
		}
		return null;
	}

	static FunctionCall absFunction = new FunctionCall("fn:abs", 1, null)
			.Alias("abs");

	static FunctionCall lengthFunction = new FunctionCall("fn:string-length",
			1, null).Alias("length");

	static FunctionCall trimFunction = new FunctionCall("fn:normalize-space", 1,
			null).Alias("trim");

	static FunctionCall truncFunction = new FunctionCall("fn:floor", 1, null)
			.Alias("trunc");

	static FunctionCall roundFunction = new FunctionCall("fn:round", 1, null)
			.Alias("round");

	public static List<FunctionCall> Calls = new ArrayList<FunctionCall>();

	static {
		Calls.add(absFunction);
		Calls.add(lengthFunction);
		Calls.add(trimFunction);
		Calls.add(truncFunction);
		Calls.add(roundFunction);
	}

	@Override
	public String getImageKey() {
		return "FunctionCall";
	}

	/**
	 * Prefers a non-empty alias over the full name. For example, absFunction shows as "abs( ...
	 * )".
	 */
	@Override
	public String getText() {
		String text = (!StringUtils.isEmpty(alias)) ? alias : FunctionName;
		text = text + "( ... )";
		return text;
	}

}
