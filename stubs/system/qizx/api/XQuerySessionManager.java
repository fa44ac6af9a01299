// Stand-in for the maker's qizx XQuerySessionManager: makes XPath sessions (Saxon-HE underneath) with a base URI.
package system.qizx.api;

import java.net.URISyntaxException;
import java.net.URL;

import net.sf.saxon.s9api.Processor;

public class XQuerySessionManager {
    static final Processor PROCESSOR = new Processor(false);

    private final java.net.URI base;

    public XQuerySessionManager(URL home) {
        java.net.URI uri = null;
        try {
            uri = home == null ? null : home.toURI();
        } catch (URISyntaxException e) {
            uri = null;
        }
        this.base = uri;
    }

    public XQuerySession createSession() {
        return new XQuerySession(PROCESSOR, base);
    }
}
