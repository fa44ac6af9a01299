// Stand-in for the maker's Decimal: parses decimal text into a BigDecimal.
package system.lang;

import java.math.BigDecimal;

public class Decimal {

    /** The BigDecimal of the trimmed text, or null when it is not a number. */
    public static BigDecimal parse(String text) {
        if (text == null)
            return null;
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
