/*
 * Provides the child list of one expression node, the owner, and keeps each item's parent link
 * pointing at that owner. Adding an item moves it out of its previous parent's list first.
 * Removing by index clears its parent. set is a remove followed by an insert at the same index.
 */
package net.obsavex.idata.expression;

import java.util.ArrayList;

public class ExpressionCollection extends ArrayList<IExpression> {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the node whose children this list holds; every added item gets it as its parent.
	 */
	private IExpression _owner;

	public ExpressionCollection(IExpression owner) {
		this._owner = owner;
	}

	protected void ClearItems() {
		while (this.size() != 0)
			this.remove(this.size() - 1);
	}

	@Override
	public void add(int index, IExpression item) {
		if (item == null) {
			try {
				throw new Exception("item is null.");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (item.getParent() != this._owner) {
			if (item.getParent() != null)
				item.getParent().getChildren().remove(item);
			// An Expression gets its parent field written directly, because calling setParent here
			// would call back into add.
			Expression exp = ((item instanceof Expression) ? ((Expression) item)
					: null);
			if (exp != null)
				exp._parent = this._owner;
			else
				item.setParent(this._owner);

			if (super.indexOf(item) != index)
				super.add(index, item);
		} else if (item.getParent() == this._owner) {
			// Moves a child that is already present. When the child moves toward the end, the
			// target index is reduced by one because removing it shifts later items left. For
			// example, in [a,b,c], add(3,a) gives oldIndex 0, so the index becomes 2, and removing
			// a then inserting gives [b,c,a].
			if (index != this._owner.IndexOf(item)) {
				int oldIndex = this._owner.IndexOf(item);
				if (oldIndex == index)
					return;
				if (oldIndex != -1 && oldIndex < index)
					index--;
				if (oldIndex != -1 && item.getParent() != null)
					item.getParent().getChildren().remove(item);
				super.add(index, item);
			}
		}
	}

	public boolean add(IExpression item) {
		if (item == null) {
			try {
				throw new Exception("item is null.");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Appends only items not already owned. An item already under this owner leaves the list
		// unchanged and returns false.
		if (item.getParent() != this._owner) {
			if (item.getParent() != null)
				item.getParent().getChildren().remove(item);
			Expression exp = ((item instanceof Expression) ? ((Expression) item)
					: null);
			if (exp != null)
				exp._parent = this._owner;
			else
				item.setParent(this._owner);
			super.add(item);
		} else if (item.getParent() == this._owner) {
			// exist
			return false;
		}
		return true;
	}

	/**
	 * Removes from the list first, so setParent(null) no longer finds the item among the owner's
	 * children and only clears its parent link.
	 */
	public IExpression remove(int index) {
		IExpression expr = this.get(index);
		super.remove(index);
		expr.setParent(null);
		return expr;
	}

	public IExpression set(int index, IExpression item) {
		if (item == null)
			return null;
		IExpression old = this.remove(index);
		this.add(index, item);
		return old;
	}
}
