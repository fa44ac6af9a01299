// Stand-in for the maker's process context of a DTS: carries the DTS and the handler context it was loaded with.
package net.obsavex.xbrl.core;

public class ProcessContext {
    private final TaxonomySet dts;

    ProcessContext(TaxonomySet dts) {
        this.dts = dts;
    }

    public TaxonomySet getDTS() {
        return dts;
    }

    public HandlerContext getHandlerContext() {
        return dts.getHandlerContext();
    }
}
