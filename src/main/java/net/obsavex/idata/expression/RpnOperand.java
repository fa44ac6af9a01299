/*
 * Represents a value during evaluation that can be a string, a number, both, or null, tracked by
 * three flags. Setting text also attempts a numeric parse through Decimal.parse, treating a null
 * result as not numeric, while setting a double marks the value numeric only. getStrValue and
 * CharValue convert from whichever form is present.
 */
package net.obsavex.idata.expression;

import java.math.BigDecimal;

import system.lang.Decimal;

public class RpnOperand
{
    boolean stringFlag; // String value present
    boolean numericFlag; // Numeric value present
    boolean nullFlag;
    String text;

    String fieldName;

    double numValue;

    /**
     * An operand made with no value reports true for both IsString and IsNumeric, with empty text
     * and a numeric value of 0.
     */
    public RpnOperand()
    {
        nullFlag = false;
        this.text = "";
        this.stringFlag = true;
        this.numericFlag = true;
        this.numValue = 0;
    }

    public RpnOperand(String aValue)
    {
        this.SetValue(aValue);
    }

    public RpnOperand(double aValue)
    {
        this.SetValue(aValue);
    }

    public void SetValue(String aValue)
    {
        nullFlag = false;
        this.text = aValue;
        this.stringFlag = true;
        // Always attempt to also store the value in double format
        BigDecimal numericVal;
        // Text that parses, such as "12.5", keeps its text and also yields 12.5 as a number; text
        // that does not parse sets numValue to NaN with numericFlag false.
        numericVal = Decimal.parse(this.text);
        if (numericVal != null)
        {
            this.numValue = numericVal.doubleValue();
            this.numericFlag = true;
        }
        else
        {
            // This has a string value but not currently castable to a double
            this.numValue = Double.NaN;
            this.numericFlag = false;
        }
    }

    /**
     * Text is left as it was, but with stringFlag false getStrValue renders the number instead.
     */
    public void SetValue(double aValue)
    {
        nullFlag = false;
        this.numValue = aValue;
        this.stringFlag = false;
        this.numericFlag = true;
    }

    /**
     * Constants become numbers only, hex literals keep both their text and the tokeniser's value,
     * Null tokens clear every flag, and any other token is treated as text with a numeric parse. A
     * hex literal whose value is NaN, or plain text that does not parse, leaves numericFlag at its
     * default false.
     */
    public RpnOperand(RpnToken aToken)
    {
        nullFlag = false;
        if (aToken.getElementType() == ElementType.Constant)
        {
            this.stringFlag = false;
            this.numValue = aToken.getConstValue();
            this.numericFlag = true;
        }
        else if (aToken.getElementType() == ElementType.HexLiteral)
        {
            this.stringFlag = true;
            this.text = aToken.getStrValue();
            this.numValue = aToken.getConstValue();
            if (!Double.isNaN(aToken.getConstValue())) this.numericFlag = true;
        }
        else if (aToken.IsNull())
        {
            nullFlag = true;
            this.numericFlag = false;
            this.stringFlag = false;
            this.numValue = Double.NaN;
        }
        else
        {
            this.stringFlag = true;
            this.text = aToken.getStrValue();
            // Always attempt to also store the value in double format
            BigDecimal numericVal;
            numericVal = Decimal.parse(this.text);
            if (numericVal != null)
            {
                this.numValue = numericVal.doubleValue();
                this.numericFlag = true;
            }
            else
            {
                // This has a string value but not currently castable to a
                // double
                this.numValue = Double.NaN;
            }

        }

    }

    public boolean IsString()
    {
        return this.stringFlag;
    }

    public boolean IsNumeric()
    {
        return this.numericFlag;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName(String aValue)
    {
        this.fieldName = aValue;
    }

    public String getStrValue()
    {
        // For a numeric-only operand, 5.0 is rendered as "5" and 2.5 as "2.5"; text values are
        // returned unchanged.
        String strValue = this.text;
        if (!stringFlag)
        {
            // If stringFlag is not set we need to convert the
            // numValue back to a string format
            strValue = Double.toString(this.numValue);
            // Strip off any trailing .0
            if (strValue.endsWith(".0")) strValue = strValue.substring(0, strValue.length() - 2);
        }
        return strValue;
    }

    public double getNumValue()
    {
        return this.numValue;
    }

    public boolean IsNull()
    {
        return nullFlag;
    }

    /**
     * Returns the first character of the text, or for a number below 65535 the character with that
     * code, so 65 gives 'A'; larger numbers and operands with neither flag give char 0.
     */
    public char CharValue()
    {
        char cVal = (char) 0;
        if (this.stringFlag)
        {
            cVal = this.text.charAt(0);
        }
        else
        {
            if (this.numericFlag)
            {
                if (this.numValue < 65535) cVal = (char) this.numValue;
            }
        }
        return cVal;
    }
}
