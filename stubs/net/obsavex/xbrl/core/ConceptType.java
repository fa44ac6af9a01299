// Stand-in for the maker's concept type kinds: the XBRL item types a concept can be tested against.
package net.obsavex.xbrl.core;

public enum ConceptType {
    GYearItem, DateItem, DateTimeItem
}
