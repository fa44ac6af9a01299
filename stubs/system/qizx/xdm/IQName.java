// Stand-in for the maker's qizx IQName: a QName made of a namespace URI and a local name.
package system.qizx.xdm;

import system.qizx.api.QName;

public class IQName extends QName {
    private final String namespaceURI;
    private final String localName;

    protected IQName(String namespaceURI, String localName) {
        this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
        this.localName = localName == null ? "" : localName;
    }

    public static IQName get(String localName) {
        return new IQName("", localName);
    }

    public static IQName get(String namespaceURI, String localName) {
        return new IQName(namespaceURI, localName);
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getLocalPart() {
        return localName;
    }
}
