// Stand-in for the maker's xff: function library plugger; the library is not rebuilt, it registers nothing.
package net.obsavex.xbrl.core.xff;

import system.qizx.xquery.FunctionPlugger;

public class XffFunctionPlugger implements FunctionPlugger {
    public static final FunctionPlugger Plugger = new XffFunctionPlugger();
}
