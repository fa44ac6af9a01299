// Stand-in for the maker's handler context: options, resolver and the message sink.
// Messages are logged here (unless silent); subclasses collect them by overriding sendMessage.
package net.obsavex.xbrl.core;

import org.apache.log4j.Logger;

public class HandlerContext {
    private static final Logger logger = Logger.getLogger(HandlerContext.class);
    private final XbrlOptions options = new XbrlOptions();
    private XbrlUrlResolver xmlResolver = new XbrlUrlResolver();
    private boolean silent;

    public XbrlOptions getOptions() {
        return options;
    }

    public XbrlUrlResolver getXmlResolver() {
        return xmlResolver;
    }

    public void setXmlResolver(XbrlUrlResolver resolver) {
        this.xmlResolver = resolver;
    }

    /** The stand-in reads no labels, so the language of messages and labels is not kept. */
    public void setDefaultLang(String lang) {
    }

    public void setDefaultSilence(boolean silent) {
        this.silent = silent;
    }

    public void sendMessage(XbrlMessage msg) {
        if (!silent) {
            logger.info(msg);
        }
    }
}
