/*
 * Defines how expression text is split into tokens and how an operator token becomes an operator
 * object.
 */
package net.obsavex.idata.expression;

import java.util.List;

/**
 * 表达式标记分析接口
 */
public interface ITokeniser {
	public List<RpnToken> Tokenise(String tokenString);

	/**
	 * May throw, so callers must handle failure for a token that cannot become an operator.
	 */
	public RpnOperator CreateOperator(RpnToken operatorToken) throws Exception;
}
