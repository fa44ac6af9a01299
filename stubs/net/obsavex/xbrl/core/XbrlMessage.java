// Stand-in for the maker's XbrlMessage: one validation or formula message (id, catalog, level, text, tag).
package net.obsavex.xbrl.core;

public class XbrlMessage {
    public enum Level {
        Error, Warning, Info
    }

    private final String id;
    private final String catalog;
    private final Level level;
    private final String message;
    private final Object tag;

    public XbrlMessage(String id, String catalog, Level level, String message, Object tag) {
        this.id = id;
        this.catalog = catalog;
        this.level = level;
        this.message = message;
        this.tag = tag;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getId() {
        return id;
    }

    public Level getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public Object getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return level + " [" + catalog + " " + id + "] " + message;
    }
}
