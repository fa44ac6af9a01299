/*
 * Gathers the distinct, non-empty assertion ids of RecAssertion nodes that are direct children of
 * this element; deeper descendants are not searched.
 */
package net.obsavex.recognizer;

import java.util.HashSet;
import java.util.Set;

import net.obsavex.xbrl.core.conformance.AbstractElement;
import net.obsavex.xbrl.core.conformance.AbstractNode;

import org.apache.commons.lang3.StringUtils;

class AssertionIdCollectingElement extends AbstractElement {
	Set<String> collectAssertionIds() {
		Set<String> assertionIds  = new HashSet<>();
		// With no children the result is an empty set, never null.
		if(getChildren() != null) {
			for(AbstractNode an : getChildren()) {
				if(an instanceof RecAssertion) {
					RecAssertion ra = (RecAssertion)an;
					if(!StringUtils.isEmpty(ra.getAssertionId())) {
						assertionIds.add(ra.getAssertionId());
					}
				}
			}
		}
		return assertionIds;
	}
}
