// Stand-in for the maker's xfi: function library plugger; the library is not rebuilt, it registers nothing.
package net.obsavex.xbrl.core.xfi;

import system.qizx.xquery.FunctionPlugger;

public class XfiFunctionPlugger implements FunctionPlugger {
    public static final FunctionPlugger Plugger = new XfiFunctionPlugger();
}
