/*
 * Holds the data shared by every RPN item: text, element type, and negation and qualification
 * flags. The token-based constructor copies all four from a token, while the string constructor
 * leaves the type unset for subclasses to fill.
 */
package net.obsavex.idata.expression;

public class RpnElement
{
    String strValue;
    ElementType elementType;
    private boolean negate;
    private boolean qualified;

    public RpnElement(String aStrValue)
    {
        strValue = aStrValue;
        negate = false;
        qualified = false;
    }

    public RpnElement(RpnToken aToken)
    {
        strValue = aToken.getStrValue();
        elementType = aToken.getElementType();
        negate = aToken.isNegate();
        qualified = aToken.IsQualified();
    }

    public String getStrValue()
    {
        return strValue;
    }

    public void setStrValue(String aValue)
    {
        strValue = aValue;
    }

    public ElementType getElementType()
    {
        return elementType;
    }

    public void setElementType(ElementType aValue)
    {
        elementType = aValue;
    }

    public boolean isNegate()
    {
        return negate;
    }

    @Override
    public String toString()
    {
        return strValue;
    }

    /**
     * True only for the Null element type, which the parser emits for empty function arguments.
     */
    public boolean IsNull()
    {
        if (getElementType() == ElementType.Null) return true;
        else
            return false;
    }

    public boolean IsQualified()
    {
        return qualified;
    }

    public void setQualified(boolean aValue)
    {
        qualified = aValue;
    }
}
