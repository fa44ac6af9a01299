// Stand-in for the maker's XmlSchema: a loaded XML Schema document of a DTS, with its target namespace.
package system.xml.schema;

public class XmlSchema {
    private final String targetNamespace;

    public XmlSchema(String targetNamespace) {
        this.targetNamespace = targetNamespace;
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }
}
