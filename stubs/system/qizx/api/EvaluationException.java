// Stand-in for the maker's qizx EvaluationException.
package system.qizx.api;

public class EvaluationException extends QizxException {
    public EvaluationException(String message) {
        super(message);
    }

    public EvaluationException(String message, Throwable cause) {
        super(message, cause);
    }
}
