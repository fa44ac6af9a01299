// Stand-in for the maker's FastByteArrayOutputStream: an in-memory output stream whose bytes can be read back.
package system.io;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class FastByteArrayOutputStream extends ByteArrayOutputStream {

    /** A stream over the bytes written so far. */
    public InputStream getInputStream() {
        return new FastByteArrayInputStream(toByteArray());
    }
}
