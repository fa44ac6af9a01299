// Stand-in for the maker's qizx DateTimeBase: an XML Schema date, dateTime or time (java.time underneath),
// printed in its lexical form.
package system.qizx.api.util.time;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;

public abstract class DateTimeBase {
    protected final LocalDate date;
    protected final LocalTime time;
    /** null when the value has no timezone */
    protected final ZoneOffset offset;

    protected DateTimeBase(LocalDate date, LocalTime time, ZoneOffset offset) {
        this.date = date;
        this.time = time;
        this.offset = offset;
    }

    /** The moment of a java.util.Date as a dateTime in the timezone given in minutes from UTC. */
    public static DateTimeBase fromDate(java.util.Date date, int timezone) {
        ZoneOffset zone = ZoneOffset.ofTotalSeconds(timezone * 60);
        LocalDateTime local = LocalDateTime.ofInstant(date.toInstant(), zone);
        return new DateTime(local.toLocalDate(), local.toLocalTime(), zone);
    }

    /** The date part, with the timezone, as an xs:date. */
    public Date toDate() {
        return new Date(date, offset);
    }

    static TemporalAccessor parse(String text, DateTimeFormatter format, String what) {
        if (text == null)
            throw new DateTimeException("invalid " + what + ": null");
        try {
            return format.parse(text.trim());
        } catch (DateTimeParseException e) {
            throw new DateTimeException("invalid " + what + ": " + text, e);
        }
    }

    static ZoneOffset offsetOf(TemporalAccessor parsed) {
        return parsed.query(TemporalQueries.offset());
    }

    /** The value as a java.util.Date (the JVM's timezone when the value has none; the date part of a time is today). */
    public java.util.Date toJavaDate() {
        LocalDateTime local = LocalDateTime.of(date == null ? LocalDate.now() : date, time == null ? LocalTime.MIDNIGHT : time);
        ZoneId zone = offset == null ? ZoneId.systemDefault() : offset;
        return java.util.Date.from(local.atZone(zone).toInstant());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (date != null)
            sb.append(String.format("%04d-%02d-%02d", date.getYear(), date.getMonthValue(), date.getDayOfMonth()));
        if (date != null && time != null)
            sb.append('T');
        if (time != null) {
            sb.append(String.format("%02d:%02d:%02d", time.getHour(), time.getMinute(), time.getSecond()));
            if (time.getNano() != 0) {
                String fraction = String.format("%09d", time.getNano()).replaceAll("0+$", "");
                sb.append('.').append(fraction);
            }
        }
        if (offset != null)
            sb.append(offset.getTotalSeconds() == 0 ? "Z" : offset.getId());
        return sb.toString();
    }
}
