// Stand-in for the maker's date-union helper: only the one-day-back duration is used.
package net.obsavex.xbrl.core;

import system.qizx.api.util.time.Duration;

public class DateUnionElement {
    public static final Duration MinusP1D = Duration.parseDuration("-P1D");
}
