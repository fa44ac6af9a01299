package net.obsavex.idata;

public interface CpExecutor {
	/**
	 * 执行节点
	 * @param tree
	 * @return
	 */
	public Object eval(CpEvalContext tree);
}
