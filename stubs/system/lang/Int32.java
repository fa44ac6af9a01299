// Stand-in for the maker's Int32: parses int text with a default.
package system.lang;

public class Int32 {

    /** The int of the trimmed text, or defaultValue when it is null, blank or not a number. */
    public static int parse(String text, int defaultValue) {
        if (text == null)
            return defaultValue;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
