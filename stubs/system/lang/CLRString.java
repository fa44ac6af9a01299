// Stand-in for the maker's CLRString: .NET-like string helpers.
package system.lang;

public class CLRString {

    /** Trims leading and trailing white space; null stays null. */
    public static String trim(String s) {
        return s == null ? null : s.strip();
    }
}
