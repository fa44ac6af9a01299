// Stand-in for the maker's XmlBoolean: reads an xs:boolean value.
package system.xml;

public class XmlBoolean {

    /** True for Boolean.TRUE and for the texts "true" and "1" (trimmed); false otherwise. */
    public static boolean valueOf(Object value) {
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value == null)
            return false;
        String s = value.toString().trim();
        return "true".equals(s) || "1".equals(s);
    }
}
