/*
 * An operator element in the RPN list, carrying precedence and association copied from its token,
 * an operator type and group set after construction, and condGoto, the output index a conditional
 * operator jumps to.
 */
package net.obsavex.idata.expression;

public class RpnOperator extends RpnElement
{
	OperatorType opType;
	OperatorGroup opGroup;
	Association association;
	int precedence;
	int condGoto;

	RpnOperator(RpnToken aToken)
	{
		super(aToken);
		this.precedence = aToken.getPrecedence();
		this.association = aToken.getAssociation();
	}

	/**
	 * Monadic operators are recognised only by having MathParser's monadic precedence.
	 */
	public boolean IsMonadic()
	{
		if (this.precedence == MathParser.MONADIC_PRECEDENCE) return true; // Precedence is equal to
												// Monadic operator
		else
			return false;
	}

	public OperatorType getOpType()
	{
		return opType;
	}

	public void setOpType(OperatorType aValue)
	{
		this.opType = aValue;
	}

	public OperatorGroup getOpGroup()
	{
		return opGroup;
	}

	public void setOpGroup(OperatorGroup aValue)
	{
		this.opGroup = aValue;
	}

	public int getCondGoto()
	{
		return condGoto;
	}

	public void setCondGoto(int aValue)
	{
		this.condGoto = aValue;
	}

	public Association getAssociation()
	{
		return this.association;
	}

	@Override
	public String toString()
	{
		String str = String.format("%s %s", super.getElementType(), super.getStrValue());
		if (this.opGroup == OperatorGroup.Conditional)
		{
			str += " " + this.condGoto;
		}
		return str;
	}

	/**
	 * Replaces a comparison with its logical complement, so greater-than becomes less-or-equal and
	 * equal becomes not-equal; other operator types are left unchanged.
	 */
	public void Negate()
	{
		switch (this.opType)
		{
		case CompEqual:
			this.opType = OperatorType.CompNotEqual;
			break;
		case CompNotEqual:
			this.opType = OperatorType.CompEqual;
			break;
		case CompGreater:
			this.opType = OperatorType.CompLessThanEqual;
			break;
		case CompGreaterEqual:
			this.opType = OperatorType.CompLessThan;
			break;
		case CompLessThan:
			this.opType = OperatorType.CompGreaterEqual;
			break;
		case CompLessThanEqual:
			this.opType = OperatorType.CompGreater;
			break;
		default:
			break;
		}
	}

	
}
