// Stand-in for the maker's qizx SingleMoment: one xs:date, xs:dateTime or xs:time item.
package system.qizx.xquery.dt;

import system.qizx.api.util.time.DateTimeBase;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.XQValue;

public class SingleMoment extends XQValue {
    private final DateTimeBase moment;
    private final XQItemType type;

    public SingleMoment(DateTimeBase moment, XQItemType type) {
        this.moment = moment;
        this.type = type;
    }

    /** The moment as a java.util.Date (what a JDBC parameter takes). */
    public Object getObject() {
        return moment.toJavaDate();
    }

    /** The lexical form of the item's type: an xs:date item made from a dateTime prints its date part. */
    public String getString() {
        return (type == XQItemType.DATE ? moment.toDate() : moment).toString();
    }

    public XQItemType getItemType() {
        return type;
    }
}
