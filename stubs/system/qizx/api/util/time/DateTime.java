// Stand-in for the maker's qizx DateTime: an xs:dateTime (parse and print).
package system.qizx.api.util.time;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Year;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

public class DateTime extends DateTimeBase {
    DateTime(LocalDate date, LocalTime time, ZoneOffset offset) {
        super(date, time, offset);
    }

    public static DateTime parseDateTime(String lexical) {
        TemporalAccessor parsed = parse(lexical, DateTimeFormatter.ISO_DATE_TIME, "dateTime");
        LocalDateTime local = LocalDateTime.from(parsed);
        return new DateTime(local.toLocalDate(), local.toLocalTime(), offsetOf(parsed));
    }

    public static boolean isLeapYear(int year) {
        return Year.isLeap(year);
    }
}
