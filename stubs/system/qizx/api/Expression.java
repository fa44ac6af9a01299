// Stand-in for the maker's qizx Expression: a compiled XPath (Saxon XPathExecutable) with its context item and
// variable values; stand-in DOM nodes are copied into Saxon trees, results come back as qizx items.
package system.qizx.api;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import net.sf.saxon.s9api.BuildingStreamWriterImpl;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmValue;

import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTime;
import system.qizx.api.util.time.Time;
import system.qizx.xdm.XQName;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.ArraySequence;
import system.qizx.xquery.dt.SingleBoolean;
import system.qizx.xquery.dt.SingleDecimal;
import system.qizx.xquery.dt.SingleDouble;
import system.qizx.xquery.dt.SingleFloat;
import system.qizx.xquery.dt.SingleInteger;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleNode;
import system.qizx.xquery.dt.SingleQName;
import system.qizx.xquery.dt.SingleString;
import system.qizx.xquery.dt.SingleWrappedObject;

/**
 * Evaluation runs on Saxon-HE, and each call to evaluate copies every document-model element or
 * document it meets into a new Saxon tree. Within one call a node is copied only once, and no copy
 * is kept afterwards. Result nodes therefore belong to those copies, not to the source tree, and
 * the same element passed in two calls comes back as two different nodes. Other document-model
 * nodes, such as attributes or text, are passed on as untyped atomic strings.
 */
public class Expression {
    private final Processor processor;
    private final XPathExecutable executable;
    private final Map<net.sf.saxon.s9api.QName, Item> variables = new LinkedHashMap<net.sf.saxon.s9api.QName, Item>();
    private Item currentItem;
    /** the Saxon copies of stand-in nodes made during one evaluation */
    private Map<Object, XdmNode> copies;

    Expression(Processor processor, XPathExecutable executable) {
        this.processor = processor;
        this.executable = executable;
    }

    /** The compiled Saxon expression. */
    public XPathExecutable getExecutable() {
        return executable;
    }

    public void setCurrentItem(Item item) {
        this.currentItem = item;
    }

    public void bindVariable(QName name, Item value) {
        variables.put(new net.sf.saxon.s9api.QName(name.getNamespaceURI(), name.getLocalPart()), value);
    }

    /** Evaluates the expression; a referenced variable left unbound is the empty sequence. */
    public ItemSequence evaluate() throws EvaluationException {
        copies = new IdentityHashMap<Object, XdmNode>();
        try {
            XPathSelector selector = executable.load();
            if (currentItem != null) {
                XdmValue context = toXdm(currentItem);
                if (context.size() > 0)
                    selector.setContextItem(context.itemAt(0));
            }
            Iterator<net.sf.saxon.s9api.QName> names = executable.iterateExternalVariables();
            while (names.hasNext()) {
                net.sf.saxon.s9api.QName name = names.next();
                Item value = variables.get(name);
                selector.setVariable(name, value == null ? XdmEmptySequence.getInstance() : toXdm(value));
            }
            ResultSequence result = new ResultSequence();
            for (XdmItem item : selector.evaluate())
                result.addItem(toItem(item));
            return result;
        } catch (SaxonApiException e) {
            throw new EvaluationException(e.getMessage(), e);
        } finally {
            copies = null;
        }
    }

    private XdmValue toXdm(Item item) throws SaxonApiException {
        List<XdmItem> items = new ArrayList<XdmItem>();
        if (item instanceof ItemSequence) {
            ItemSequence seq = (ItemSequence) item;
            seq.moveTo(0);
            while (seq.moveToNextItem())
                items.add(toXdmItem(seq.getCurrentItem()));
            seq.moveTo(0);
        } else if (item instanceof ArraySequence) {
            ArraySequence array = (ArraySequence) item;
            array.reset();
            while (array.next())
                items.add(toXdmItem(array.getNode()));
            array.reset();
        } else {
            items.add(toXdmItem(item));
        }
        return new XdmValue(items);
    }

    private XdmItem toXdmItem(Item item) throws SaxonApiException {
        if (item.isNode())
            return toXdmNode(item.getNode());
        if (item instanceof SingleMoment) {
            XQItemType type = ((SingleMoment) item).getItemType();
            return new XdmAtomicValue(item.getString(), type == XQItemType.DATE ? net.sf.saxon.s9api.ItemType.DATE
                    : type == XQItemType.TIME ? net.sf.saxon.s9api.ItemType.TIME : net.sf.saxon.s9api.ItemType.DATE_TIME);
        }
        Object value = item.getObject();
        if (value instanceof XdmItem)
            return (XdmItem) value;
        if (value instanceof Boolean)
            return new XdmAtomicValue((Boolean) value);
        if (value instanceof Long || value instanceof Integer)
            return new XdmAtomicValue(((Number) value).longValue());
        if (value instanceof java.math.BigDecimal)
            return new XdmAtomicValue((java.math.BigDecimal) value);
        if (value instanceof Double)
            return new XdmAtomicValue((Double) value);
        if (value instanceof Float)
            return new XdmAtomicValue((Float) value);
        if (value instanceof QName) {
            QName name = (QName) value;
            String prefix = name.getPrefix() == null ? "" : name.getPrefix();
            return new XdmAtomicValue(new net.sf.saxon.s9api.QName(prefix, name.getNamespaceURI(), name.getLocalPart()));
        }
        return new XdmAtomicValue(item.getString());
    }

    /** A Saxon node for a node item: its own, or a copy of a stand-in element (the copy's document element). */
    private XdmItem toXdmNode(Node node) throws SaxonApiException {
        if (node instanceof SingleNode) {
            SingleNode single = (SingleNode) node;
            if (single.getSaxonNode() != null)
                return single.getSaxonNode();
            if (single.getObject() instanceof Node && single.getObject() != node)
                return toXdmNode((Node) single.getObject());
        }
        if (node instanceof system.qizx.xdm.XdmNode) {
            int nature = node.getNodeNature();
            if (nature == 1 || nature == 2) {
                XdmNode document = copies.get(node);
                if (document == null) {
                    document = copy((system.qizx.xdm.XdmNode) node);
                    copies.put(node, document);
                }
                if (nature == 1)
                    return document;
                for (XdmNode child : document.children()) {
                    if (child.getNodeKind() == XdmNodeKind.ELEMENT)
                        return child;
                }
            }
        }
        return new XdmAtomicValue(node.getString(), net.sf.saxon.s9api.ItemType.UNTYPED_ATOMIC);
    }

    private XdmNode copy(system.qizx.xdm.XdmNode node) throws SaxonApiException {
        BuildingStreamWriterImpl writer = processor.newDocumentBuilder().newBuildingStreamWriter();
        try {
            writer.writeStartDocument();
            node.writeTo(writer);
            writer.writeEndDocument();
            writer.close();
        } catch (XMLStreamException e) {
            throw new SaxonApiException(e);
        }
        return writer.getDocumentNode();
    }

    private static Item toItem(XdmItem item) throws SaxonApiException {
        if (item instanceof XdmNode)
            return new SingleNode((XdmNode) item);
        if (!(item instanceof XdmAtomicValue))
            return new SingleWrappedObject(item);
        XdmAtomicValue atom = (XdmAtomicValue) item;
        String lexical = atom.getStringValue();
        switch (atom.getPrimitiveTypeName().getLocalName()) {
        case "boolean":
            return new SingleBoolean(atom.getBooleanValue());
        case "integer":
            java.math.BigDecimal integer = atom.getDecimalValue();
            if (integer.toBigInteger().bitLength() < 64)
                return new SingleInteger(integer.longValue());
            return new SingleDecimal(integer);
        case "decimal":
            return new SingleDecimal(atom.getDecimalValue());
        case "double":
            return new SingleDouble(atom.getDoubleValue());
        case "float":
            return new SingleFloat((float) atom.getDoubleValue());
        case "date":
            return new SingleMoment(Date.parseDate(lexical), XQItemType.DATE);
        case "dateTime":
            return new SingleMoment(DateTime.parseDateTime(lexical), XQItemType.DATE_TIME);
        case "time":
            return new SingleMoment(Time.parseTime(lexical), XQItemType.TIME);
        case "QName":
            net.sf.saxon.s9api.QName name = atom.getQNameValue();
            return new SingleQName(XQName.get(name.getNamespaceURI(), name.getLocalName(), name.getPrefix()));
        default:
            return new SingleString(lexical);
        }
    }
}
