// Stand-in for the maker's qizx XQItemType: XQuery item types in a small derivation tree; opt = the same type, optional.
package system.qizx.xquery;

import system.qizx.api.ItemType;

public class XQItemType implements ItemType {
    public static final XQItemType ANY = new XQItemType("item()", null);
    public static final XQItemType NODE = new XQItemType("node()", ANY);
    public static final XQItemType ATOMIC = new XQItemType("xs:anyAtomicType", ANY);
    public static final XQItemType STRING = new XQItemType("xs:string", ATOMIC);
    public static final XQItemType BOOLEAN = new XQItemType("xs:boolean", ATOMIC);
    public static final XQItemType DECIMAL = new XQItemType("xs:decimal", ATOMIC);
    public static final XQItemType INTEGER = new XQItemType("xs:integer", DECIMAL);
    public static final XQItemType FLOAT = new XQItemType("xs:float", ATOMIC);
    public static final XQItemType DOUBLE = new XQItemType("xs:double", ATOMIC);
    public static final XQItemType DATE = new XQItemType("xs:date", ATOMIC);
    public static final XQItemType DATE_TIME = new XQItemType("xs:dateTime", ATOMIC);
    public static final XQItemType TIME = new XQItemType("xs:time", ATOMIC);
    public static final XQItemType QNAME = new XQItemType("xs:QName", ATOMIC);
    public static final XQItemType OBJECT = new XQItemType("xdt:object", ANY);

    /** The same type with occurrence "zero or one". */
    public final XQItemType opt;
    private final String name;
    private final XQItemType parent;
    private final XQItemType base;

    private XQItemType(String name, XQItemType parent) {
        this.name = name;
        this.parent = parent;
        this.base = this;
        this.opt = new XQItemType(this);
    }

    private XQItemType(XQItemType base) {
        this.name = base.name + "?";
        this.parent = base.parent;
        this.base = base;
        this.opt = this;
    }

    /** True when every value of this type is a value of the other (the type itself included). */
    public boolean isSubTypeOf(XQItemType other) {
        if (other == null || (this.opt == this && other.opt != other))
            return false;
        for (XQItemType t = base; t != null; t = t.parent) {
            if (t == other.base)
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
