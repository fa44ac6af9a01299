// Stand-in for the maker's FastByteArrayInputStream: an in-memory input stream over a byte array.
package system.io;

import java.io.ByteArrayInputStream;

public class FastByteArrayInputStream extends ByteArrayInputStream {

    public FastByteArrayInputStream(byte[] buf) {
        super(buf);
    }
}
