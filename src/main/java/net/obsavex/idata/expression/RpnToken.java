/*
 * A tokeniser token that extends RpnElement with the data the parser needs: precedence,
 * association, a numeric constant value, an optional qualifier, a negate flag and opIndex, the
 * output position of the operator emitted for it. The no-argument constructor makes a Null token
 * with empty text, which the parser emits for empty function arguments; the string constructor
 * makes an Identifier.
 */
package net.obsavex.idata.expression;

public class RpnToken extends RpnElement
{
    private double constValue;
    String qualifier;
    int precedence;
    Association association;
    int opIndex;
    /**
     * Shadows RpnElement's private negate; isNegate reads this one, and the RpnElement copy
     * constructor picks it up through that override.
     */
    boolean negate;

    public RpnToken()
    {
        super("");
        super.setElementType(ElementType.Null);
        qualifier = "";
        precedence = 0;
        opIndex = -1;
        association = Association.NA;
        negate = false;
    }

    public RpnToken(String aValue)
    {
        super(aValue);
        super.setElementType(ElementType.Identifier);
        qualifier = "";
        precedence = 0;
        opIndex = -1;
        association = Association.NA;
    }

    /**
     * Relies on ElementType ordering: any type whose value() is at least Operator's counts as an
     * operator.
     */
    public boolean IsOperator()
    {
        if (super.getElementType().value() >= ElementType.Operator.value()) return true;
        return false;
    }

    @Override
    public boolean isNegate()
    {
        return negate;
    }

    public void setNegate(boolean aValue)
    {
        this.negate = aValue;
    }

    public Association getAssociation()
    {
        return association;
    }

    public void setAssociation(Association aValue)
    {
        this.association = aValue;
    }

    public int getPrecedence()
    {
        return precedence;
    }

    public void setPrecedence(int aValue)
    {
        this.precedence = aValue;
    }

    public double getConstValue()
    {
        return constValue;
    }

    public void setConstValue(double aValue)
    {
        this.constValue = aValue;
    }

    public int getOpIndex()
    {
        return opIndex;
    }

    // Index of this token's operator in the RPN element list
    public void setOpIndex(int aValue)
    {
        this.opIndex = aValue;
    }

    /**
     * Returns empty text unless setQualifier has marked the token qualified.
     */
    public String getQualifier()
    {
        String str = "";
        if (super.IsQualified()) str = qualifier;
        return str;
    }

    public void setQualifier(String aValue)
    {
        qualifier = aValue;
        super.setQualified(true);
    }

    @Override
    public String toString()
    {
        String str = String.format("%s %s", super.getElementType(), super.getStrValue());
        if (qualifier.length() > 0)
        {
            str += ' ' + qualifier;
        }

        return str;
    }
}
