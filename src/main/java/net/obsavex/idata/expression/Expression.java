/*
 * Forms the base node of an expression tree in which each node keeps a parent link and an ordered
 * child list. The child list is created lazily as an ExpressionCollection owned by this node.
 * Adding through it also sets the child's parent, so the parent link and the child list stay
 * consistent in both directions. Nodes may carry the RpnToken they were built from, or null.
 */
package net.obsavex.idata.expression;

import java.util.List;

public abstract class Expression implements IExpression {
	/**
	 * Stays null until the first AddChild or Insert call. Code that reads the list directly must
	 * handle null; getCount and IndexOf already do.
	 */
	public List<IExpression> children;
	private RpnToken token;
	public IExpression _parent;

	public int getCount() {
		return (children != null) ? children.size() : 0;
	}

	public Expression(RpnToken token) {
		this.token = token;
	}

	/**
	 * The base node returns null, and subclasses that support copying override this.
	 */
	public Expression CloneNew() {
		return null;
	}

	/**
	 * Starts at this node and climbs parent links, returning the nearest CompiledExpression,
	 * including this node itself, or null at the root.
	 */
	public CompiledExpression FindModel() {
		IExpression expression = this;
		while (expression != null) {
			if (expression instanceof CompiledExpression)
				return (CompiledExpression) expression;
			expression = expression.getParent();
		}
		return null;
	}

	public RpnToken getRpnToken() {
		return token;
	}

	public List<IExpression> getChildren() {
		return this.children;
	}

	public int IndexOf(IExpression child) {
		if (this.children != null && child != null)
			return this.children.indexOf(child);
		return -1;
	}

	public void AddChild(IExpression expr) {
		if (expr == null)
			return;
		if (this.children == null)
			this.children = new ExpressionCollection(this);
		this.children.add(expr);
	}

	public void Insert(int index, IExpression expr) {
		if (expr == null)
			return;
		if (this.children == null) {
			this.children = new ExpressionCollection(this);
		}
		this.children.add(index, expr);
	}

	public String getText() {
		return this.toString();
	}

	public abstract String getImageKey();

	public IExpression getParent() {
		return this._parent;
	}

	/**
	 * Detaches the node from its old parent's list, then adds it to the new parent. The
	 * collection's add sets _parent directly instead of calling back here, which avoids endless
	 * recursion. Passing null only detaches the node.
	 */
	public void setParent(IExpression value) {
		if (this._parent == value)
			return;
		IExpression prev = _parent;
		if (prev != null && prev.getChildren().contains(this))
			prev.getChildren().remove(this);
		if (value != null && (value.getChildren() == null || !value.getChildren().contains(this)))
			value.AddChild(this);
		_parent = value;
	}
	
	/**
	 * Returns the next sibling in the parent's child list, or null for the last child or a node
	 * with no parent.
	 */
	public IExpression getNextExpression() {
		IExpression expression = null;
		if (this.getParent() != null) {
			int indexOfThis = this.getParent().getChildren().indexOf(this);
			if (indexOfThis != -1) {
				if (indexOfThis + 1 < this.getParent().getChildren().size()) {
					expression = this.getParent().getChildren()
							.get(indexOfThis + 1);
				}
			}
		}
		return expression;
	}
	
}
