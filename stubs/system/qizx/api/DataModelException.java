// Stand-in for the maker's qizx DataModelException.
package system.qizx.api;

public class DataModelException extends QizxException {
    public DataModelException(String message) {
        super(message);
    }
}
