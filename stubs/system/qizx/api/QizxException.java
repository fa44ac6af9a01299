// Stand-in for the maker's qizx base exception.
package system.qizx.api;

public class QizxException extends RuntimeException {
    public QizxException(String message) {
        super(message);
    }

    public QizxException(String message, Throwable cause) {
        super(message, cause);
    }
}
