// Stand-in for the maker's qizx XdmNSAttribute: a namespace declaration (xmlns:p="uri" or xmlns="uri").
package system.qizx.xdm;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.api.XdmNodeType;

public class XdmNSAttribute extends XdmAttribute {
    /** Named as in the source: prefix "xmlns" and the declared prefix as local name, or local name "xmlns". */
    public XdmNSAttribute(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
        super(prefix, localName, XMLConstants.XMLNS_ATTRIBUTE_NS_URI, ownerDoc);
    }

    @Override
    public XdmNodeType getNodeType() {
        return XdmNodeType.Namespace;
    }

    /** The prefix this declares, "" for the default namespace. */
    public String getDeclaredPrefix() {
        return XMLConstants.XMLNS_ATTRIBUTE.equals(prefix) ? localName : "";
    }

    @Override
    public void writeTo(XMLStreamWriter w) throws XMLStreamException {
        if (getDeclaredPrefix().isEmpty()) {
            w.writeDefaultNamespace(getInnerText());
        } else {
            w.writeNamespace(getDeclaredPrefix(), getInnerText());
        }
    }
}
