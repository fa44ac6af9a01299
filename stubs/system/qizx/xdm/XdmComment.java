// Stand-in for the maker's qizx XdmComment: a comment node.
package system.qizx.xdm;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.api.XdmNodeType;

public class XdmComment extends XdmNode {
    private String text;

    public XdmComment(XdmDocument ownerDoc, String text) {
        super(ownerDoc);
        this.text = text == null ? "" : text;
    }

    public XdmNodeType getNodeType() {
        return XdmNodeType.Comment;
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
    }

    @Override
    public void writeTo(XMLStreamWriter w) throws XMLStreamException {
        w.writeComment(text);
    }
}
