// Stand-in for the maker's qizx DateTimeException: a date, time or duration text that is not valid.
package system.qizx.api.util.time;

public class DateTimeException extends RuntimeException {
    public DateTimeException(String message) {
        super(message);
    }

    public DateTimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
