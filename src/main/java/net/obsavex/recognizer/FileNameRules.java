/*
 * Lazily collects this element's FileNameRule children, in child order, into an array that is
 * cached after the first call, so children added after that first call are not seen.
 */
package net.obsavex.recognizer;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.conformance.AbstractNode;
import net.obsavex.xbrl.core.conformance.Data;

/**
 * 文件名规则的集合，收集子节点中的 FileNameRule
 *
 */
class FileNameRules extends Data {

	private FileNameRule[] rules;

	FileNameRule[] getRules() {
		if (rules == null) {
			List<FileNameRule> list = new ArrayList<FileNameRule>();

			for (AbstractNode node : getChildren()) {
				if (node instanceof FileNameRule)
					list.add((FileNameRule) node);
			}
			rules = list.toArray(new FileNameRule[list.size()]);
		}
		return rules;
	}
}
