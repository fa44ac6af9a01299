/*
 * A function element built from its token, carrying the token's raw qualifier and an argument
 * count that starts at 0 and is raised by Parser as commas and the closing parenthesis are read.
 */
package net.obsavex.idata.expression;

public class RpnFunction extends RpnElement
{
    String qualifier;
    int argCount;

    public RpnFunction(RpnToken aToken)
    {
        super(aToken);
        qualifier = aToken.qualifier;
        argCount = 0;
    }

    public String getName()
    {
        return super.getStrValue();
    }

    @Override
    public String toString()
    {
        return String.format("%s %s %s", this.elementType, this.strValue, argCount);
    }

    public int getArgCount()
    {
        return argCount;
    }

    public String getQualifier()
    {
        return qualifier;
    }
}
