// Stand-in for the maker's ArrayUtil: array helpers.
package system.xmlmind.util;

import java.lang.reflect.Array;

public class ArrayUtil {

    /** A new array, of the same component type, holding the array's items followed by item. */
    public static Object[] append(Object[] array, Object item) {
        Object[] result = (Object[]) Array.newInstance(array.getClass().getComponentType(), array.length + 1);
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = item;
        return result;
    }
}
