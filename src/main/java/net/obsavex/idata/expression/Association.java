/*
 * Lists operator associativity: none, left or right.
 */
package net.obsavex.idata.expression;

public enum Association {
	NA,
	Left,
	Right    // Left-Associative(+  -)      Right-Associative(^)
}
