/*
 * Defines the tree-node contract used by expression nodes: parent and child links, sibling lookup,
 * display text and an image key.
 */
package net.obsavex.idata.expression;

import java.util.List;

public interface IExpression extends Cloneable {
	List<IExpression> getChildren();
	
	void Insert(int index, IExpression expr);
	
	int IndexOf(IExpression child);
	
	void AddChild(IExpression expr);
	
	CompiledExpression FindModel();

	IExpression getParent();

	void setParent(IExpression value);

	String getText();
	
	String getImageKey();

	IExpression getNextExpression();
}
