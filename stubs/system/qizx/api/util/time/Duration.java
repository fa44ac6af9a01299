// Stand-in for the maker's qizx Duration: an xs:duration (years/months/days and a time part), e.g. "-P1D".
package system.qizx.api.util.time;

import java.time.LocalDateTime;
import java.time.Period;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Duration {
    private static final Pattern LEXICAL = Pattern.compile(
            "(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?");

    private final Period period;
    private final java.time.Duration time;

    private Duration(Period period, java.time.Duration time) {
        this.period = period;
        this.time = time;
    }

    public static Duration parseDuration(String lexical) {
        String text = lexical == null ? "" : lexical.trim();
        Matcher m = LEXICAL.matcher(text);
        if (!m.matches() || text.endsWith("P") || text.endsWith("T"))
            throw new DateTimeException("invalid duration: " + lexical);
        int sign = m.group(1) == null ? 1 : -1;
        Period period = Period.of(num(m.group(2)), num(m.group(3)), num(m.group(4))).multipliedBy(sign);
        java.time.Duration time = java.time.Duration.ofHours(num(m.group(5))).plusMinutes(num(m.group(6)));
        if (m.group(7) != null)
            time = time.plusNanos(new java.math.BigDecimal(m.group(7)).movePointRight(9).longValueExact());
        return new Duration(period, sign < 0 ? time.negated() : time);
    }

    private static int num(String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }

    LocalDateTime addTo(LocalDateTime moment) {
        return moment.plus(period).plus(time);
    }
}
