// Stand-in for the maker's DTS: the schemas reached from an instance's schemaRefs (with their imports and
// includes), their concepts, and the linkbases their linkbaseRefs name; read with the JDK's DOM parser.
package net.obsavex.xbrl.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XQName;
import system.xml.schema.XmlSchema;

public class TaxonomySet {
    private HandlerContext handlerContext;
    private final ProcessContext processContext = new ProcessContext(this);
    private final List<XmlSchema> schemas;
    private final Set<String> loaded;
    private final Map<QName, XbrlConcept> concepts;
    private final Map<String, String> prefixes;
    private final Map<QName, QName> typeBases;
    private final List<Document> linkbases;
    private String entryFile;

    TaxonomySet(HandlerContext handlerContext) {
        this.handlerContext = handlerContext;
        schemas = new ArrayList<XmlSchema>();
        loaded = new HashSet<String>();
        concepts = new LinkedHashMap<QName, XbrlConcept>();
        prefixes = new HashMap<String, String>();
        typeBases = new HashMap<QName, QName>();
        linkbases = new ArrayList<Document>();
    }

    /** A copy of the DTS that reports to another handler context; what is added to it stays out of this one. */
    TaxonomySet derive(HandlerContext context) {
        TaxonomySet dts = new TaxonomySet(context);
        dts.schemas.addAll(schemas);
        dts.loaded.addAll(loaded);
        dts.concepts.putAll(concepts);
        dts.prefixes.putAll(prefixes);
        dts.typeBases.putAll(typeBases);
        dts.linkbases.addAll(linkbases);
        dts.entryFile = entryFile;
        return dts;
    }

    /** The concept named "prefix:local", the prefix resolved through the instance's and the schemas' declarations. */
    public XbrlConcept getConcept(String prefixedName) {
        if (prefixedName == null) {
            return null;
        }
        int colon = prefixedName.indexOf(':');
        String ns = prefixes.get(colon < 0 ? "" : prefixedName.substring(0, colon).trim());
        return ns == null ? null : concepts.get(IQName.get(ns, prefixedName.substring(colon + 1).trim()));
    }

    XbrlConcept getConcept(QName name) {
        return concepts.get(name);
    }

    QName getBaseType(QName type) {
        return typeBases.get(type);
    }

    /** The absolute URI of the first schema an instance's schemaRef named. */
    public String getEntryFile() {
        return entryFile;
    }

    public HandlerContext getHandlerContext() {
        return handlerContext;
    }

    public ProcessContext getProcessContext() {
        return processContext;
    }

    public List<XmlSchema> getSchemas() {
        return schemas;
    }

    /** The linkbase documents of the DTS (those named by linkbaseRefs, and those added to it). */
    public List<Document> getLinkbases() {
        return linkbases;
    }

    void addPrefix(String prefix, String namespaceURI) {
        if (!prefixes.containsKey(prefix)) {
            prefixes.put(prefix, namespaceURI);
        }
    }

    void setEntryFile(String uri) {
        if (entryFile == null) {
            entryFile = uri;
        }
    }

    void sendError(String id, String text) {
        if (handlerContext.getOptions().isValidate()) {
            handlerContext.sendMessage(new XbrlMessage(id, "Xbrl", XbrlMessage.Level.Error, text, null));
        }
    }

    /** Loads the schema (href against base) with what it imports, includes and links; null when it does not resolve. */
    String addSchema(String href, String base) {
        InputSource source = handlerContext.getXmlResolver().resolveEntity(null, href, base);
        if (source == null) {
            return null;
        }
        String uri = source.getSystemId();
        if (!loaded.add(uri)) {
            return uri;
        }
        Document doc = parse(source);
        if (doc == null) {
            return uri;
        }
        Element root = doc.getDocumentElement();
        String tns = root.getAttribute("targetNamespace");
        schemas.add(new XmlSchema(tns));
        NamedNodeMap attrs = root.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())) {
                addPrefix("xmlns".equals(a.getLocalName()) ? "" : a.getLocalName(), a.getValue());
            }
        }
        String prefix = root.lookupPrefix(tns);
        for (Element e = firstElement(root); e != null; e = nextElement(e)) {
            if (!QNameConstants.XS.equals(e.getNamespaceURI())) {
                continue;
            }
            String name = e.getAttribute("name");
            switch (e.getLocalName()) {
            case "element":
                QName type = toQName(e, e.getAttribute("type"));
                String period = e.getAttributeNS(QNameConstants.XBRLI, "periodType");
                PeriodType pt = "instant".equals(period) ? PeriodType.Instant
                        : "duration".equals(period) ? PeriodType.Duration : null;
                concepts.put(IQName.get(tns, name), new XbrlConcept(this, XQName.get(tns, name, prefix), type, pt));
                break;
            case "complexType":
            case "simpleType":
                NodeList bases = e.getElementsByTagNameNS(QNameConstants.XS, "restriction");
                if (bases.getLength() == 0) {
                    bases = e.getElementsByTagNameNS(QNameConstants.XS, "extension");
                }
                if (bases.getLength() > 0) {
                    Element b = (Element) bases.item(0);
                    typeBases.put(IQName.get(tns, name), toQName(b, b.getAttribute("base")));
                }
                break;
            case "import":
            case "include":
                if (e.hasAttribute("schemaLocation")) {
                    addSchema(e.getAttribute("schemaLocation"), uri);
                }
                break;
            default:
            }
        }
        NodeList refs = root.getElementsByTagNameNS(QNameConstants.LINK, "linkbaseRef");
        for (int i = 0; i < refs.getLength(); i++) {
            String ref = ((Element) refs.item(i)).getAttributeNS(QNameConstants.XLINK, "href");
            if (addLinkbase(ref, uri) == null) {
                sendError("xbrl.linkbaseRef", "linkbaseRef does not resolve: " + ref);
            }
        }
        return uri;
    }

    /** Loads the linkbase (href against base) into the DTS; null when it does not resolve. */
    String addLinkbase(String href, String base) {
        InputSource source = handlerContext.getXmlResolver().resolveEntity(null, href, base);
        if (source == null) {
            return null;
        }
        if (loaded.add(source.getSystemId())) {
            Document doc = parse(source);
            if (doc != null) {
                linkbases.add(doc);
            }
        }
        return source.getSystemId();
    }

    private Document parse(InputSource source) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = factory.newDocumentBuilder().parse(source);
            doc.setDocumentURI(source.getSystemId());
            return doc;
        } catch (Exception e) {
            sendError("xbrl.wellFormed", source.getSystemId() + ": " + e.getMessage());
            return null;
        } finally {
            try {
                source.getByteStream().close();
            } catch (Exception e) {
                // closing only
            }
        }
    }

    private static QName toQName(Element scope, String prefixed) {
        if (prefixed == null || prefixed.isEmpty()) {
            return null;
        }
        int colon = prefixed.indexOf(':');
        String prefix = colon < 0 ? null : prefixed.substring(0, colon);
        String ns = scope.lookupNamespaceURI(prefix);
        return XQName.get(ns, prefixed.substring(colon + 1), prefix);
    }

    static Element firstElement(org.w3c.dom.Node parent) {
        org.w3c.dom.Node n = parent.getFirstChild();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    static Element nextElement(Element e) {
        org.w3c.dom.Node n = e.getNextSibling();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }
}
