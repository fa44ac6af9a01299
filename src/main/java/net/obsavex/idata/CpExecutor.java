package net.obsavex.idata;

/**
 * Implemented by element nodes that run against a CpEvalContext; each implementer chooses the type
 * it returns.
 */
public interface CpExecutor {
	/**
	 * 执行节点
	 * @param context
	 * @return
	 */
	public Object eval(CpEvalContext context);
}
