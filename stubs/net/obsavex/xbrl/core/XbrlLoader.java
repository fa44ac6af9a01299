// Stand-in for the maker's XbrlLoader: parses an instance into an XbrlDocument, builds its DTS from the
// schemaRef'd schemas and their linkbases, and, when the options say so, reports validation messages.
package net.obsavex.xbrl.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.xml.sax.InputSource;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.NameTable;

public class XbrlLoader {
    private HandlerContext handlerContext = new HandlerContext();
    private TaxonomySet baseDTS;
    private TaxonomySet activeDTS;
    private final Map<String, XbrlDocument> documents = new HashMap<String, XbrlDocument>();

    public XbrlLoader() {
    }

    /** A loader that reuses the DTS (what it loads is added to a copy of it). */
    public static XbrlLoader create(TaxonomySet dts) {
        XbrlLoader loader = new XbrlLoader();
        loader.baseDTS = dts;
        loader.activeDTS = dts;
        if (dts != null) {
            loader.handlerContext = dts.getHandlerContext();
        }
        return loader;
    }

    public TaxonomySet getActiveDTS() {
        return activeDTS;
    }

    /** The document loaded under this name, path or URI; null when none. */
    public XbrlDocument getDocument(String uri) {
        XbrlDocument doc = documents.get(uri);
        return doc == null && uri != null ? documents.get(key(uri)) : doc;
    }

    /** The absolute URI of a name or path, in its ASCII form. */
    private String key(String uri) {
        String abs = handlerContext.getXmlResolver().absolute(null, uri);
        try {
            return URI.create(abs).toASCIIString();
        } catch (IllegalArgumentException e) {
            return abs;
        }
    }

    public HandlerContext getHandlerContext() {
        return handlerContext;
    }

    public void setHandlerContext(HandlerContext ctx) {
        this.handlerContext = ctx;
    }

    public void load(InputSource source) {
        InputSource src = source;
        if (src.getByteStream() == null) {
            src = handlerContext.getXmlResolver().resolveEntity(null, source.getSystemId(), null);
        }
        if (src == null) {
            sendError("xbrl.notFound", "file not found: " + source.getSystemId());
            return;
        }
        loadInstance(source.getSystemId(), src);
    }

    public void load(String uri) {
        load(uri, handlerContext);
    }

    public void load(String uri, HandlerContext ctx) {
        this.handlerContext = ctx;
        InputSource src = ctx.getXmlResolver().resolveEntity(null, uri, null);
        if (src == null) {
            sendError("xbrl.notFound", "file not found: " + uri);
            return;
        }
        loadInstance(uri, src);
    }

    /** Adds the linkbases (resolved against the instance's URI) to a copy of the instance's DTS, made active. */
    public void load(XbrlInstance instance, String[] linkbaseUris, HandlerContext ctx) {
        this.handlerContext = ctx;
        TaxonomySet base = baseDTS != null ? baseDTS : instance.getOwnerDTS();
        TaxonomySet dts = base == null ? new TaxonomySet(ctx) : base.derive(ctx);
        for (String uri : linkbaseUris) {
            if (dts.addLinkbase(uri.trim(), instance.getOwnerDocument().getBaseURI()) == null) {
                sendError("xbrl.linkbaseRef", "linkbase not found: " + uri);
            }
        }
        activeDTS = dts;
    }

    private void loadInstance(String name, InputSource src) {
        String uri = handlerContext.getXmlResolver().absolute(null, src.getSystemId());
        XbrlDocument doc = new XbrlDocument(uri, new NameTable());
        try (InputStream in = src.getByteStream()) {
            doc.load(in);
        } catch (XMLStreamException | IOException e) {
            sendError("xbrl.wellFormed", uri + ": " + e.getMessage());
            return;
        }
        documents.put(name, doc);
        documents.put(key(uri), doc);
        XbrlInstance instance = XbrlHelper.getXbrlInstance(doc);
        if (instance == null) {
            sendError("xbrl.root", uri + ": the root element is not xbrli:xbrl");
            return;
        }
        TaxonomySet dts = baseDTS == null ? new TaxonomySet(handlerContext) : baseDTS.derive(handlerContext);
        for (XdmNode ns = instance.getFirstNS(); ns != null; ns = ns.getNextSibling()) {
            dts.addPrefix("xmlns".equals(ns.getLocalName()) ? "" : ns.getLocalName(), ns.getInnerText());
        }
        for (XdmNode c = instance.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof SchemaRef) {
                String href = ((SchemaRef) c).getHref();
                String schema = href == null ? null : dts.addSchema(href, uri);
                if (schema == null) {
                    sendError("xbrl.schemaRef", "schemaRef does not resolve: " + href);
                } else {
                    dts.setEntryFile(schema);
                }
            }
        }
        doc.setSchemas(dts);
        instance.setOwnerDTS(dts);
        activeDTS = dts;
        validate(instance, dts);
    }

    /** Reports facts whose concept is not in the DTS, and contextRefs / unitRefs that name nothing. */
    private void validate(XbrlInstance instance, TaxonomySet dts) {
        if (!handlerContext.getOptions().isValidate()) {
            return;
        }
        Set<String> contexts = new HashSet<String>();
        Set<String> units = new HashSet<String>();
        for (XdmNode c = instance.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Context) {
                contexts.add(((Context) c).getAttributeValue("id"));
            } else if (c.isElement() && "unit".equals(c.getLocalName())
                    && QNameConstants.XBRLI.equals(c.getNamespaceURI())) {
                units.add(((XdmElement) c).getAttributeValue("id"));
            }
        }
        for (List<Fact> facts : instance.getAllFacts(true).values()) {
            for (Fact fact : facts) {
                String name = fact.getPrefixedName();
                if (fact.getConcept() == null) {
                    sendError("xbrl.concept", "fact " + name + ": its concept is not in the DTS");
                }
                String ref = fact.getAttributeValue("contextRef");
                if (ref != null && !contexts.contains(ref.trim())) {
                    sendError("xbrl.contextRef", "fact " + name + ": no context " + ref);
                }
                ref = fact.getAttributeValue("unitRef");
                if (ref != null && !units.contains(ref.trim())) {
                    sendError("xbrl.unitRef", "fact " + name + ": no unit " + ref);
                }
            }
        }
    }

    private void sendError(String id, String text) {
        if (handlerContext.getOptions().isValidate()) {
            handlerContext.sendMessage(new XbrlMessage(id, "Xbrl", XbrlMessage.Level.Error, text, null));
        }
    }
}
