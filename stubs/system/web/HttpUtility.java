// Stand-in for the maker's HttpUtility: conversions between file URIs and local paths, URL decoding.
package system.web;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class HttpUtility {

    /** The local path of a file: URI; any other text is returned as it is. */
    public static String toLocalPath(String uriOrPath) {
        if (uriOrPath != null && uriOrPath.startsWith("file:"))
            return new File(URI.create(uriOrPath)).getPath();
        return uriOrPath;
    }

    /** The file: URI of a local path; a text that already is a URI with a scheme is returned as it is. */
    public static String toUriString(String path) {
        if (path.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:/.*"))
            return path;
        return new File(path).toURI().toString();
    }

    /** Decodes %xx escapes and '+' (UTF-8). */
    public static String urlDecode(String s) {
        return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
