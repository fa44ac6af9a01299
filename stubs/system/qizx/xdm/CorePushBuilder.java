// Stand-in for the maker's qizx CorePushBuilder: builds a detached element tree from start/text/end events.
package system.qizx.xdm;

import java.util.ArrayList;
import java.util.List;

import system.qizx.api.QName;
import system.xml.schema.XmlTypeCode;

public class CorePushBuilder {
    private final XdmDocument document = new XdmDocument();
    /** The open elements; null for a start without a name, which makes no element. */
    private final List<XdmElement> open = new ArrayList<XdmElement>();
    private XdmElement root;

    public CorePushBuilder(String baseURI) {
    }

    /** Type annotations are not kept: values stay untyped text. */
    public void addSchemaInfo(QName name, XmlTypeCode type, String scope) {
    }

    public void reset() {
        open.clear();
        root = null;
    }

    public void putElementStart(QName name) {
        if (name == null || name.isEmpty()) {
            open.add(null);
            return;
        }
        XdmElement e = document.createElement(name.getPrefix(), name.getLocalPart(), name.getNamespaceURI());
        XdmElement parent = current();
        if (parent != null) {
            parent.appendChild(e);
        } else if (root == null) {
            root = e;
        }
        open.add(e);
    }

    public void putAtomText(String text) {
        XdmElement parent = current();
        if (parent != null && text != null && !text.isEmpty()) {
            parent.appendChild(new XdmText(document, text));
        }
    }

    public void putElementEnd(QName name) {
        if (!open.isEmpty()) {
            open.remove(open.size() - 1);
        }
    }

    private XdmElement current() {
        for (int i = open.size() - 1; i >= 0; i--) {
            if (open.get(i) != null) {
                return open.get(i);
            }
        }
        return null;
    }

    /** The element built since the last reset. */
    public XdmNode harvest() {
        return root;
    }
}
