// Stand-in for the maker's period types: a concept's xbrli:periodType.
package net.obsavex.xbrl.core;

public enum PeriodType {
    Instant, Duration
}
