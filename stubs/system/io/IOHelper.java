// Stand-in for the maker's IOHelper: small file and stream helpers.
package system.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class IOHelper {

    /** An input stream on the file, or null when the file does not exist or cannot be opened. */
    public static InputStream toInputStream(File file) {
        if (file == null || !file.isFile())
            return null;
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads the whole stream as UTF-8 text and closes it; null for a null stream. */
    public static String toString(InputStream in) {
        if (in == null)
            return null;
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The part of a path or URI after the last '/' or '\'. */
    public static String getFileName(String pathOrUri) {
        if (pathOrUri == null)
            return null;
        int i = Math.max(pathOrUri.lastIndexOf('/'), pathOrUri.lastIndexOf('\\'));
        return pathOrUri.substring(i + 1);
    }
}
