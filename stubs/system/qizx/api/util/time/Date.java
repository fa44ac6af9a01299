// Stand-in for the maker's qizx Date: an xs:date (parse, print, add a duration).
package system.qizx.api.util.time;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

public class Date extends DateTimeBase {
    Date(LocalDate date, ZoneOffset offset) {
        super(date, null, offset);
    }

    public static Date parseDate(String lexical) {
        TemporalAccessor parsed = parse(lexical, DateTimeFormatter.ISO_DATE, "date");
        return new Date(LocalDate.from(parsed), offsetOf(parsed));
    }

    /** This date plus the duration (its time part counted from midnight, as XPath adds durations to dates). */
    public Date add(Duration duration) {
        return new Date(duration.addTo(date.atStartOfDay()).toLocalDate(), offset);
    }
}
