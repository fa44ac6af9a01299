// Stand-in for the maker's qizx XdmText: a text node.
package system.qizx.xdm;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.api.XdmNodeType;

public class XdmText extends XdmNode {
    private String text;

    public XdmText(XdmDocument ownerDoc, String text) {
        super(ownerDoc);
        this.text = text == null ? "" : text;
    }

    public XdmNodeType getNodeType() {
        return XdmNodeType.Text;
    }

    @Override
    public String getInnerText() {
        return text;
    }

    @Override
    public void setInnerText(String text) {
        this.text = text == null ? "" : text;
    }

    @Override
    void appendText(StringBuilder sb) {
        sb.append(text);
    }

    @Override
    public void writeTo(XMLStreamWriter w) throws XMLStreamException {
        w.writeCharacters(text);
    }
}
