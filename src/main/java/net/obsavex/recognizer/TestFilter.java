/*
 * Evaluates an optional test expression against the recognition result and reduces it to its
 * effective boolean value, which decides whether the filter passes. The expression is compiled for
 * each evaluation, with prefixes resolved through this element and the instance document and free
 * variables bound from the result. The list of variable names from the first compile is cached,
 * and usesReportType reads that cache.
 */
package net.obsavex.recognizer;

import java.util.ArrayList;

import net.obsavex.xbrl.core.conformance.AbstractElement;
import net.obsavex.xbrl.core.conformance.AbstractNode;
import net.obsavex.xbrl.core.conformance.SimpleNamespaceContext;
import net.obsavex.xbrl.core.extensions.XQueryExtensions;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import system.qizx.api.Expression;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;

/**
 * 计算 test 表达式，判断是否满足过滤条件
 *
 */
class TestFilter extends AbstractElement {
	private String test;
	private static final Logger logger = Logger.getLogger(TestFilter.class);

	/**
	 * Filled by the first evaluate call; it stays null before that.
	 */
	private ArrayList<QName> variables;

	@Override
	protected void setAttribute(String namespaceURI, String prefix, String localName, String value) {
		// Only the test attribute is read; other attributes are not passed to the base class.
		if ("test".equals(localName))
			this.test = value;
	}

	/**
	 * Returns false until evaluate has run once, because the variable list is cached only during
	 * that call.
	 */
	boolean usesReportType() {
		if (variables != null) {
			for (QName x : variables) {
				String localName = x.getLocalPart();
				if ("REPORT_TYPE".equals(localName))
					return true;
			}
		}

		return false;
	}

	/**
	 * Builds a log label from the nearest RecVariation ancestor: its id, then the inner text of
	 * its first child element named "description", or "" when there is none.
	 */
	private String describe() {
		AbstractElement parent = getParent();
		while (parent != null) {
			if (parent instanceof RecVariation) {
				RecVariation variation = (RecVariation) parent;
				String desc = "";
				for (AbstractNode node : parent.getChildren()) {
					if (!(node instanceof AbstractElement))
						continue;
					AbstractElement e = (AbstractElement) node;
					if (e.getLocalName().equals("description")) {
						desc = e.getInnerText();
						break;
					}
				}

				return variation.getId() + " " + desc;
			}
			parent = parent.getParent();
		}
		return "";
	}

	boolean evaluate(RecognitionResult result) {
		try {
			// A missing or empty test always passes.
			if (StringUtils.isEmpty(test))
				return true;

			SimpleNamespaceContext context = new SimpleNamespaceContext(this, result.getInstance());
			Expression expression = result.getSession().compileExpression(test, context);

			if (variables == null) {
				variables = XQueryExtensions.GetVariables(expression);
			}

			if (variables != null && variables.size() > 0) {
				for (QName qname : variables) {
					Item value = result.findItem(qname);
					if (value != null) {
						if (value instanceof ItemSequence) {
							expression.bindVariable(qname, (ItemSequence) value);
						} else {
							expression.bindVariable(qname, value);
						}
					}
				}
			}
			expression.setCurrentItem(result.getInstance());
			ItemSequence sequence = expression.evaluate();
			return XQueryExtensions.IsEffectiveBoolean(sequence);
		} catch (Exception e) {
			logger.error(describe() + " filter: \r\n" + test, e);
			return false;
		}
	}
}
