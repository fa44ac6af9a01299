/*
 * Flips the sign of numeric fact values for concepts marked as negated. Concept names come from
 * Formula-catalog messages with id 90002, taken from the text after "///negatedConcepts=", and are
 * handed to context.addNegatedConcept. negateFacts then merges the variation context's names with
 * any SPECIFIED_NEGATED_CONCEPTS attribute and negates each matching fact. Without formulaURI,
 * messages already in the validation context are read. With formulaURI, the listed formula files
 * are loaded over the instance's DTS and run to produce fresh messages. When explicit is true,
 * only messages whose assertion id is among collectAssertionIds() are used.
 */
package net.obsavex.recognizer;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.formula.FormulaProcessor;
import net.obsavex.xbrl.core.messages.CalcDetail;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import system.lang.Decimal;
import system.xml.XmlBoolean;

/**
 * 设置取反的科目
 */
public class RecNegatedLabel extends AssertionIdCollectingElement {
	private static final Logger LOGGER = Logger.getLogger(RecNegatedLabel.class);

	public RecNegatedLabel() {
	}

	public String getFormulaURI() {
		return formulaURI;
	}

	public void setFormulaURI(String formulaURI) {
		this.formulaURI = formulaURI;
	}

	@Override
	protected void setAttribute(String ns, String p, String l, String v) {
		if ("formulaURI".equals(l))
			this.formulaURI = v;
		else if ("explicit".equals(l)) {
			// Parsed from the attribute text; explicit stays false when the attribute is absent.
			this.explicit = XmlBoolean.valueOf(v);
		}
	}

	private void negateFromMessages(RecognitionResult context) {
		// Nothing is negated when there is no validation context.
		if (context.validationContext == null)
			return;

		if (!explicit) {
			for (XbrlMessage msg : context.validationContext.messages) {
				addNegatedConcepts(msg, context);
			}
			negateFacts(context);
		} else {
			Set<String> assertionIds = this.collectAssertionIds();
			for (XbrlMessage msg : context.validationContext.messages) {
				String formulaId = this.extractFormulaId(msg);
				if (!StringUtils.isEmpty(formulaId) && assertionIds.contains(formulaId)) {
					addNegatedConcepts(msg, context);
				}
			}
			negateFacts(context);
		}
	}

	private void negateFacts(RecognitionResult context) {
		Set<String> names = context.getVariationContext().names;
		// Works on a copy, so adding attribute-specified names does not change the variation
		// context's own set.
		names = names == null ? new HashSet<String>() : new HashSet<String>(names);
		if (context.getAttributes() != null) {
			Object obj = context.getAttributes().get(RecognizerConstants.SPECIFIED_NEGATED_CONCEPTS);
			if (obj != null) {
				String s = obj.toString();
				// The attribute value is '|'-separated, e.g. "a|b" adds a and b.
				String[] ss = StringUtils.split(s, '|');
				for (String s2 : ss)
					names.add(s2);
			}
		}
		// No names, or no instance, means nothing is recorded or changed.
		if (names == null || names.size() == 0 || context.getInstance() == null)
			return;
		// The merged names are stored joined by '|' before any fact is touched.
		context.setProcessResult(RecognizerConstants.RULE_NEGATED_CONCEPTS, StringUtils.join(names, '|'));
		Map facts = context.getInstance().getAllFacts(false);
		TaxonomySet dts = context.getInstance().getOwnerDTS();
		XbrlConcept concept;
		List<Fact> fs;
		BigDecimal d;
		for (String name : names) {
			// Names are looked up in the instance's DTS, and unknown concepts are skipped.
			concept = dts.getConcept(name);
			if (concept == null)
				continue;
			fs = (List<Fact>) facts.get(concept.getQName());
			if (fs == null)
				continue;
			for (Fact f : fs) {
				// Text that is not a decimal is left as is. For example, "1200.50" becomes
				// "-1200.50", and toPlainString keeps the output free of exponent notation.
				d = Decimal.parse(f.getInnerText());
				if (d != null) {
					f.setInnerText(d.negate().toPlainString());
					LOGGER.debug("negate value: " + f.toString());
				}
			}
		}
	}

	/**
	 * Returns null for messages outside the Formula catalog. Otherwise the id is a String tag, or
	 * failing that the assertion id of a CalcDetail tag.
	 */
	private String extractFormulaId(XbrlMessage msg) {
		if (!"Formula".equals(msg.getCatalog()))
			return null;
		String val = msg.getTag() instanceof String ? (String) msg.getTag() : null;
		if (!StringUtils.isEmpty(val))
			return val;
		CalcDetail cd = msg.getTag() instanceof CalcDetail ? (CalcDetail) msg.getTag() : null;
		if (cd != null && !StringUtils.isEmpty(cd.getAssertionId())) {
			return cd.getAssertionId();
		}
		return val;
	}

	private void addNegatedConcepts(XbrlMessage msg, RecognitionResult context) {
		// Only Formula messages with id 90002 carry the negated-concept list.
		if (!"90002".equals(msg.getId()))
			return;
		if (!"Formula".equals(msg.getCatalog()))
			return;
		String s = msg.getMessage();
		int n = s.indexOf("///negatedConcepts=");
		if (n == -1)
			return;
		s = s.substring(n + "///negatedConcepts=".length());
		// Both '|' and space act as delimiters, and empty tokens are dropped, e.g. "a| b" gives a
		// and b.
		for (String name : StringUtils.split(s, "| "))
			context.addNegatedConcept(name);
	}

	private void runFormulaAndNegate(RecognitionResult context) {
		// formulaURI may list several '|'-separated locations, loaded together.
		String[] urls = StringUtils.split(formulaURI, '|');
		XbrlInstance instance = context.getInstance();
		if (instance == null)
			return;

		// A fresh handler context gathers only the messages from this load and run. It borrows the
		// original DTS's XML resolver so that references resolve the same way.
		MessageHandlerContext handlerContext = new MessageHandlerContext();
		TaxonomySet origDTS = context.getInstance().getOwnerDTS();
		handlerContext.setXmlResolver(origDTS.getHandlerContext().getXmlResolver());

		XbrlLoader loader = XbrlLoader.create(origDTS);
		loader.load(context.getInstance(), urls, handlerContext);

		// Formulas run only if loading produced an active DTS. Messages from the load itself are
		// still processed below.
		if (loader.getActiveDTS() != null) {
			if (instance != null) {
				FormulaProcessor p = new FormulaProcessor(loader.getActiveDTS().getProcessContext());
				p.process(instance); // 执行公式进行验证
			}
		}

		if (handlerContext.messages != null) {
			if (!explicit) {
				for (XbrlMessage msg : handlerContext.messages) {
					addNegatedConcepts(msg, context);
				}
				negateFacts(context);
			} else {
				Set<String> assertionIds = this.collectAssertionIds();
				for (XbrlMessage msg : handlerContext.messages) {
					String formulaId = this.extractFormulaId(msg);
					if (!StringUtils.isEmpty(formulaId) && assertionIds.contains(formulaId)) {
						addNegatedConcepts(msg, context);
					}
				}
				negateFacts(context);
			}
		}
	}

	/**
	 * Chooses existing validation messages when formulaURI is empty, and otherwise runs the listed
	 * formulas first.
	 */
	void evaluate(RecognitionResult context) {
		if (StringUtils.isEmpty(formulaURI)) {
			negateFromMessages(context);
		} else {
			runFormulaAndNegate(context);
		}
	}

	private String formulaURI;
	private boolean explicit;
}
