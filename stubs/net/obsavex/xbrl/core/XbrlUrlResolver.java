// Stand-in for the maker's URL resolver: file mappings, an offline cache base for http(s), then local files.
// It never touches the network.
package net.obsavex.xbrl.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.InputSource;

public class XbrlUrlResolver {
    private final Map<String, byte[]> mappings = new HashMap<String, byte[]>();
    private String cacheBase;

    public XbrlUrlResolver() {
    }

    /** Maps the URI to the stream's content (read at once); a null stream removes the mapping. */
    public void addFileMapping(String uri, InputStream content) {
        if (content == null) {
            mappings.remove(uri);
            return;
        }
        try (InputStream in = content) {
            mappings.put(uri, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String uri) {
        String abs = absolute(null, uri);
        return mappings.containsKey(abs) || toFile(abs) != null;
    }

    public String getCacheBase() {
        return cacheBase;
    }

    public void setCacheBase(String dir) {
        this.cacheBase = dir;
    }

    /** The content of systemId (resolved against baseUri when relative), or null when not found. */
    public InputSource resolveEntity(String publicId, String systemId, String baseUri) {
        if (systemId == null) {
            return null;
        }
        String abs = absolute(baseUri, systemId);
        InputStream in = null;
        byte[] mapped = mappings.get(abs);
        if (mapped != null) {
            in = new ByteArrayInputStream(mapped);
        } else {
            File file = toFile(abs);
            if (file == null) {
                return null;
            }
            try {
                in = new FileInputStream(file);
            } catch (IOException e) {
                return null;
            }
        }
        InputSource source = new InputSource(abs);
        source.setPublicId(publicId);
        source.setByteStream(in);
        return source;
    }

    public URI resolveUri(URI base, String relative) {
        return base == null ? URI.create(absolute(null, relative)) : base.resolve(relative.replace(" ", "%20"));
    }

    /** An absolute URI text: a URI with a scheme stays, a local path becomes a file: URI. */
    String absolute(String base, String uri) {
        uri = uri.trim().replace('\\', '/');
        if (hasScheme(uri)) {
            return uri;
        }
        if (base != null && !base.isEmpty() && !new File(uri).isAbsolute()) {
            return URI.create(absolute(null, base)).resolve(uri.replace(" ", "%20")).toString();
        }
        return new File(uri).toURI().toString();
    }

    private static boolean hasScheme(String uri) {
        int colon = uri.indexOf(':');
        return colon > 1 && uri.substring(0, colon).matches("[a-zA-Z][a-zA-Z0-9+.-]*");
    }

    /** The local file holding the URI's content (a file: URI, or an http(s) URI under the cache base). */
    private File toFile(String abs) {
        File file = null;
        if (abs.startsWith("file:")) {
            try {
                file = new File(URI.create(abs));
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else if ((abs.startsWith("http://") || abs.startsWith("https://")) && cacheBase != null) {
            URI uri = URI.create(abs);
            file = new File(new File(cacheBase, uri.getHost()), uri.getPath());
        }
        return file != null && file.isFile() ? file : null;
    }
}
