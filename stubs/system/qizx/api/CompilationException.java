// Stand-in for the maker's qizx CompilationException: an expression that does not compile, with its messages.
package system.qizx.api;

public class CompilationException extends QizxException {
    private final Message[] messages;

    public CompilationException(String message, Message[] messages, Throwable cause) {
        super(message, cause);
        this.messages = messages;
    }

    public Message[] getMessages() {
        return messages;
    }
}
