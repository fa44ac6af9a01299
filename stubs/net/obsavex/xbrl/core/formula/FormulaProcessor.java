// Stand-in for the maker's formula processor: each va:valueAssertion of the DTS's linkbases has its @test
// evaluated as XPath over the instance (qizx stand-in); fact variables and filters are not rebuilt.
// Unsatisfied: message 90002 (Formula, Error); satisfied: 90001 (Formula, Info) when formulas are traced;
// a test that cannot be evaluated: 90000. Tag = the assertion id; text = the message an arc links to, else the id.
package net.obsavex.xbrl.core.formula;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.extensions.XQueryExtensions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import system.qizx.api.Expression;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;

public class FormulaProcessor {
    private static final String VA = "http://xbrl.org/2008/assertion/value";
    private static final String MSG = "http://xbrl.org/2010/message";
    private static final String SATISFIED = "http://xbrl.org/arcrole/2010/assertion-satisfied-message";
    private static final String UNSATISFIED = "http://xbrl.org/arcrole/2010/assertion-unsatisfied-message";

    private final ProcessContext processContext;

    public FormulaProcessor(ProcessContext processContext) {
        this.processContext = processContext;
    }

    public void process(XbrlInstance instance) {
        HandlerContext context = processContext.getHandlerContext();
        boolean trace = context.getOptions().isTraceFormula();
        XQuerySession session = new XQuerySessionManager(null).createSession();
        for (Document linkbase : processContext.getDTS().getLinkbases()) {
            NodeList assertions = linkbase.getElementsByTagNameNS(VA, "valueAssertion");
            for (int i = 0; i < assertions.getLength(); i++) {
                Element assertion = (Element) assertions.item(i);
                String id = assertion.getAttribute("id");
                boolean satisfied;
                try {
                    Expression expr = session.compileExpression(assertion.getAttribute("test"), scope(assertion));
                    expr.setCurrentItem(instance);
                    satisfied = XQueryExtensions.IsEffectiveBoolean(expr.evaluate());
                } catch (RuntimeException e) {
                    context.sendMessage(new XbrlMessage("90000", "Formula", XbrlMessage.Level.Error,
                            id + ": " + e.getMessage(), id));
                    continue;
                }
                if (!satisfied) {
                    context.sendMessage(new XbrlMessage("90002", "Formula", XbrlMessage.Level.Error,
                            message(assertion, UNSATISFIED), id));
                } else if (trace) {
                    context.sendMessage(new XbrlMessage("90001", "Formula", XbrlMessage.Level.Info,
                            message(assertion, SATISFIED), id));
                }
            }
        }
    }

    /** The text of the msg:message reached from the assertion by an arc of this arcrole in its link; else its id. */
    private static String message(Element assertion, String arcrole) {
        String label = assertion.getAttributeNS(QNameConstants.XLINK, "label");
        NodeList all = assertion.getParentNode().getChildNodes();
        for (int i = 0; i < all.getLength(); i++) {
            if (!(all.item(i) instanceof Element)) {
                continue;
            }
            Element arc = (Element) all.item(i);
            if ("arc".equals(arc.getAttributeNS(QNameConstants.XLINK, "type"))
                    && arcrole.equals(arc.getAttributeNS(QNameConstants.XLINK, "arcrole"))
                    && label.equals(arc.getAttributeNS(QNameConstants.XLINK, "from"))) {
                String to = arc.getAttributeNS(QNameConstants.XLINK, "to");
                for (int j = 0; j < all.getLength(); j++) {
                    if (all.item(j) instanceof Element) {
                        Element m = (Element) all.item(j);
                        if (MSG.equals(m.getNamespaceURI()) && "message".equals(m.getLocalName())
                                && to.equals(m.getAttributeNS(QNameConstants.XLINK, "label"))) {
                            return m.getTextContent().trim();
                        }
                    }
                }
            }
        }
        return assertion.getAttribute("id");
    }

    /** The namespace declarations in scope at the assertion. */
    private static NamespaceContext scope(final Element element) {
        return new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                return element.lookupNamespaceURI(prefix == null || prefix.isEmpty() ? null : prefix);
            }

            public String getPrefix(String namespaceURI) {
                return element.lookupPrefix(namespaceURI);
            }

            public Iterator<String> getPrefixes(String namespaceURI) {
                String prefix = getPrefix(namespaceURI);
                return prefix == null ? java.util.Collections.<String>emptyIterator()
                        : java.util.Collections.singletonList(prefix).iterator();
            }
        };
    }
}
