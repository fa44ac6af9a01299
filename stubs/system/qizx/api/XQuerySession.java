// Stand-in for the maker's qizx XQuerySession: compiles XPath 3.1 expressions with Saxon-HE's XPathCompiler.
package system.qizx.api;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;

import system.qizx.xquery.BasicStaticContext;

public class XQuerySession {
    /** a prefix before a name or a '*' (not an axis "::", not inside a name); string literals are scanned too,
     *  for QName texts such as xs:QName('p:name') */
    private static final Pattern PREFIX = Pattern.compile(
            "(?<![\\p{L}\\p{N}_.\\-])([\\p{L}_][\\p{L}\\p{N}_.\\-]*):(?=[\\p{L}_*])");

    private final Processor processor;
    private final java.net.URI base;
    private final BasicStaticContext context = new BasicStaticContext();

    XQuerySession(Processor processor, java.net.URI base) {
        this.processor = processor;
        this.base = base;
    }

    public BasicStaticContext getContext() {
        return context;
    }

    /** Compiles the text as XPath; each prefix it uses is declared from nsContext; variables need no declaration. */
    public Expression compileExpression(String query, NamespaceContext nsContext) throws CompilationException {
        XPathCompiler compiler = processor.newXPathCompiler();
        compiler.setAllowUndeclaredVariables(true);
        if (base != null)
            compiler.setBaseURI(base);
        if (nsContext != null) {
            for (String prefix : prefixesUsed(query)) {
                String uri = nsContext.getNamespaceURI(prefix);
                if (uri != null && !uri.isEmpty() && !"xml".equals(prefix))
                    compiler.declareNamespace(prefix, uri);
            }
        }
        try {
            XPathExecutable executable = compiler.compile(query);
            return new Expression(processor, executable);
        } catch (SaxonApiException e) {
            String code = e.getErrorCode() == null ? null : e.getErrorCode().getLocalName();
            Message message = new Message(code, e.getMessage(), e.getLineNumber());
            throw new CompilationException("cannot compile " + query + ": " + e.getMessage(), new Message[] { message }, e);
        }
    }

    static Set<String> prefixesUsed(String query) {
        Set<String> prefixes = new LinkedHashSet<String>();
        if (query == null)
            return prefixes;
        Matcher m = PREFIX.matcher(query);
        while (m.find())
            prefixes.add(m.group(1));
        return prefixes;
    }
}
