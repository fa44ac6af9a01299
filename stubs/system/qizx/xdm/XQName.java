// Stand-in for the maker's qizx XQName: a QName that also keeps the prefix it was written with.
package system.qizx.xdm;

public class XQName extends IQName {
    private final String prefix;

    protected XQName(String namespaceURI, String localName, String prefix) {
        super(namespaceURI, localName);
        this.prefix = prefix;
    }

    public static XQName get(String namespaceURI, String localName, String prefix) {
        return new XQName(namespaceURI, localName, prefix);
    }

    @Override
    public String getPrefix() {
        return prefix;
    }
}
