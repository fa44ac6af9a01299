// Stand-in for the maker's qizx Time: an xs:time (parse and print).
package system.qizx.api.util.time;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

public class Time extends DateTimeBase {
    Time(LocalTime time, ZoneOffset offset) {
        super(null, time, offset);
    }

    public static Time parseTime(String lexical) {
        TemporalAccessor parsed = parse(lexical, DateTimeFormatter.ISO_TIME, "time");
        return new Time(LocalTime.from(parsed), offsetOf(parsed));
    }
}
