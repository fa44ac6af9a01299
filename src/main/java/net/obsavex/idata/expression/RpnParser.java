/*
 * Declares an empty public class with no fields or methods.
 */
package net.obsavex.idata.expression;

public class RpnParser {
}
