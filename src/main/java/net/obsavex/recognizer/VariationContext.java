/*
 * Scope for one applied variation: its variable bindings, its variation and parent, and a set of
 * names. Both names and variables are resolved outward through the chain of parent contexts.
 */
package net.obsavex.recognizer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.Item;
import system.qizx.api.QName;

public class VariationContext {
	RecVariation variation;
	RecVariation parentVariation;
	Map<QName, Item> variables;
	VariationContext parentContext;
	Set<String> names;
	
	/**
	 * Blank names are dropped and others are stored trimmed, so " A " is stored as "A".
	 */
	void addName(String name) {
		if (names == null) {
			names = new HashSet<String>();
		}

		if (name != null) {
			name = name.trim();
		}

		if (!StringUtils.isEmpty(name)) {
			names.add(name);
		}
	}

	/**
	 * Adds this context's names and then every ancestor's to the caller's set; a null set collects
	 * nothing.
	 */
	void collectNames(Set<String> names) {
		if (this.names != null && names != null) {
			names.addAll(this.names);
		}
		
		if (parentContext != null) {
			parentContext.collectNames(names);
		}
	}

	/**
	 * The nearest binding wins, so a name bound here hides the same name in any ancestor.
	 */
	Item lookupItem(QName name) {
		Item item = (variables != null) ? variables.get(name) : null;
		if (item != null) {
			return item;
		}

		if (parentContext != null) {
			return parentContext.lookupItem(name);
		}

		return null;
	}
}
