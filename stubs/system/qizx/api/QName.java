// Stand-in for the maker's qizx QName: a name with a namespace URI, equal by namespace and local part.
package system.qizx.api;

public abstract class QName {
    public static final QName Empty = new QName() {
        public String getNamespaceURI() {
            return "";
        }

        public String getLocalPart() {
            return "";
        }
    };

    public abstract String getNamespaceURI();

    public abstract String getLocalPart();

    public String getPrefix() {
        return null;
    }

    public boolean isEmpty() {
        return getLocalPart().isEmpty() && getNamespaceURI().isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof QName && ((QName) obj).getLocalPart().equals(getLocalPart())
                && ((QName) obj).getNamespaceURI().equals(getNamespaceURI());
    }

    @Override
    public int hashCode() {
        return getNamespaceURI().hashCode() * 31 + getLocalPart().hashCode();
    }

    @Override
    public String toString() {
        return getNamespaceURI().isEmpty() ? getLocalPart() : "{" + getNamespaceURI() + "}" + getLocalPart();
    }
}
