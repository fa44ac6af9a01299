// Stand-in for the maker's qizx Message: one diagnostic of a failed compilation.
package system.qizx.api;

public class Message {
    private final String code;
    private final String text;
    private final int line;

    Message(String code, String text, int line) {
        this.code = code;
        this.text = text;
        this.line = line;
    }

    @Override
    public String toString() {
        return (code == null ? "" : code + ": ") + text + (line > 0 ? " (line " + line + ")" : "");
    }
}
