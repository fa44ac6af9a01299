// Stand-in for the maker's QName constants of the XBRL vocabularies: the namespaces the stand-in reads, and link:footnoteArc.
package net.obsavex.xbrl.core;

import system.qizx.api.QName;
import system.qizx.xdm.XQName;

public class QNameConstants {
    public static final String XBRLI = "http://www.xbrl.org/2003/instance";
    public static final String LINK = "http://www.xbrl.org/2003/linkbase";
    public static final String XLINK = "http://www.w3.org/1999/xlink";
    public static final String XBRLDI = "http://xbrl.org/2006/xbrldi";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XS = "http://www.w3.org/2001/XMLSchema";
    public static final String DTR_NUMERIC = "http://www.xbrl.org/dtr/type/numeric";

    public static final QName footnoteArc = XQName.get(LINK, "footnoteArc", "link");
}
