// Stand-in for the maker's XbrlHelper: small static helpers over instances and concepts.
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNSAttribute;
import system.qizx.xdm.XdmNode;

public class XbrlHelper {
    /** The concept's name; LabelQName gives the prefixed QName. */
    public static String getLabel(XbrlConcept concept, TaxonomySet dts, LabelView view) {
        if (concept == null) {
            return null;
        }
        String prefix = concept.getQName().getPrefix();
        String local = concept.getQName().getLocalPart();
        return prefix == null || prefix.isEmpty() ? local : prefix + ":" + local;
    }

    public static XbrlInstance getXbrlInstance(XbrlDocument doc) {
        if (doc == null || !(doc.getDocumentElement() instanceof XbrlInstance)) {
            return null;
        }
        return (XbrlInstance) doc.getDocumentElement();
    }

    /** Drops the element's namespace declarations that the document element already makes identically. */
    public static void removeRedundanceNamespaceDecl(XdmElement element) {
        XdmElement root = element.getOwnerDocument().getDocumentElement();
        if (root == null || root == element) {
            return;
        }
        for (XdmNode ns = element.getFirstNS(); ns != null; ns = ns.getNextSibling()) {
            String prefix = ((XdmNSAttribute) ns).getDeclaredPrefix();
            for (XdmNode r = root.getFirstNS(); r != null; r = r.getNextSibling()) {
                if (prefix.equals(((XdmNSAttribute) r).getDeclaredPrefix())
                        && ns.getInnerText().equals(r.getInnerText())) {
                    element.removeAttributeNode((XdmAttribute) ns);
                    break;
                }
            }
        }
    }
}
