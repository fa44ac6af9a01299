// Stand-in for the maker's Path: joins path parts.
package system.io;

import java.io.File;

public class Path {

    /** The file name put under the directory (the name alone when the directory is empty). */
    public static String combine(String dir, String fileName) {
        if (dir == null || dir.isEmpty())
            return fileName;
        return new File(dir, fileName).getPath();
    }
}
