/*
 * Turns formula assertion outcomes into XQuery variables for a recognizer variation. validate
 * picks the message source: with no formulaURI it reads the messages already collected in the
 * result's validationContext; otherwise it loads the listed formula files against the result's
 * instance, runs them, and reads the new messages. Either way bindAssertionVariables groups
 * messages by assertion id and, for each RecAssertion child, puts three variables into the
 * variation context and declares them in the result's XQuery session.
 */
package net.obsavex.recognizer;

import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.conformance.AbstractNode;
import net.obsavex.xbrl.core.formula.FormulaProcessor;
import net.obsavex.xbrl.core.messages.CalcDetail;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import system.qizx.api.XQuerySession;
import system.qizx.xdm.IQName;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.SingleInteger;
import system.qizx.xquery.dt.SingleString;

/**
 * Validation element in Recognizer element. Process validation result
 * according to local variation context.
 */
public class RecValidation extends AssertionIdCollectingElement {
	private static final Logger logger = Logger
			.getLogger(RecValidation.class);

	private String formulaURI;

	public RecValidation() {
	}

	/**
	 * The value of this attribute replaces processor defined formulas.
	 */
	public String getFormulaURI() {
		return this.formulaURI;
	}

	public void setFormulaURI(String value) {
		this.formulaURI = value;
	}

	@Override
	protected void setAttribute(String ns, String prefix, String name,
			String value) {
		// Only formulaURI is read; because super.setAttribute is not called, any other attribute
		// on this element is dropped.
		if ("formulaURI".equals(name)) {
			this.formulaURI = value;
		}
		// do not call super.setAttribute
	}

	/**
	 * Binds the assertion variables from the messages already collected for
	 * the result.
	 * 
	 * @param result
	 */
	private void processMessages(RecognitionResult result) {
		if (result.validationContext != null) {
			bindAssertionVariables(result.validationContext, result);
		}
	}

	private void bindAssertionVariables(MessageHandlerContext context,
			RecognitionResult result) {
		// Keyed by assertion id: every message with an id is appended to messageMap whatever its
		// message id, while only 90001 adds to the ok count and 90000 or 90002 to the error count.
		// Example: messages for "A1" with ids 90001, 90002, 90001 give ok 2, err 1 and three texts
		// joined by newlines.
		HashMap<String, Integer> okCountMap = new HashMap<String, Integer>();
		HashMap<String, Integer> errCountMap = new HashMap<String, Integer>();
		HashMap<String, String> messageMap = new HashMap<String, String>();
		for (XbrlMessage message : context.messages) {
			String assertionId = this.extractAssertionId(message);
			if (StringUtils.isEmpty(assertionId))
				continue;
			String id = message.getId();

			// 所有断言的验证结果中的消息。
			String oldMessage = messageMap.get(assertionId);
			messageMap.put(assertionId,
					(oldMessage == null) ? message.getMessage() : oldMessage
							+ "\n" + message.getMessage());
			if ("90001".equals(id)) { // Formula Ok
				// 所有断言的验证结果是正确的数量；
				Integer count = okCountMap.get(assertionId);
				okCountMap.put(assertionId, (count == null) ? 1 : count + 1);
				logger.debug(result.getEntityCode() + " " + assertionId
						+ ":OK " + message.getMessage());
			} else if ("90002".equals(id) || "90000".equals(id)) { // or
																	// Formula
																	// Error
				// 所有断言的验证结果是错误的数量；
				Integer count = errCountMap.get(assertionId);
				errCountMap.put(assertionId, (count == null) ? 1 : count + 1);
				logger.debug(result.getEntityCode() + " " + assertionId
						+ ":ERR " + message.getMessage());
			}
		}
		// Bind variables:
		if (this.getChildren() == null)
			return;

		// Each variable goes into the variation context's map and is declared on the session
		// context as an optional type so queries can refer to it; binding again with the same
		// names replaces the values in the map.
		Map variables = result.getVariationContext().variables;
		XQuerySession session = result.getSession();
		for (AbstractNode node : this.getChildren()) {
			if (node instanceof RecAssertion) {
				RecAssertion assertion = (RecAssertion) node;
				// An assertion missing either its name or its assertion id is skipped and gets no
				// variables.
				String varName = assertion.getName();
				String assertionID = assertion.getAssertionId();
				if (StringUtils.isEmpty(varName)
						|| StringUtils.isEmpty(assertionID))
					continue;
				IQName varQName = IQName.get(varName);
				// 所有断言的验证结果中返回的消息；
				String msg = findMessageByPrefix(messageMap, assertionID);
				// For name "x" this binds x to the joined messages, or "" when none, and x_ok and
				// x_err to the counts, or 0 when none.
				variables.put(varQName, new SingleString((msg == null) ? "" : msg));
				session.getContext().declareVariable(varQName,
						XQItemType.STRING.opt);
				// ok count
				varQName = IQName.get(varName + "_ok");
				Integer count = findCountByPrefix(okCountMap, assertionID);
				variables.put(varQName, new SingleInteger((count == null) ? 0
						: count.intValue()));
				session.getContext().declareVariable(varQName,
						XQItemType.INTEGER.opt);
				// error count
				varQName = IQName.get(varName + "_err");
				count = findCountByPrefix(errCountMap, assertionID);
				variables.put(varQName, new SingleInteger((count == null) ? 0
						: count.intValue()));
				session.getContext().declareVariable(varQName,
						XQItemType.INTEGER.opt);
			}
		}
	}

	private Integer findCountByPrefix(Map<String, Integer> countMap,
			String prefix) {
		// Exact key first; otherwise the first key met that starts with prefix, ignoring case.
		// HashMap iteration order is unspecified, so with several such keys, e.g. "A1.a" and
		// "A1.b" for prefix "A1", which value comes back is not fixed, and the message, ok and
		// error lookups may each land on a different key.
		Integer ret = countMap.get(prefix);
		if (ret == null) {
			for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
				if (StringUtils.startsWithIgnoreCase(entry.getKey(), prefix)) {
					return entry.getValue();
				}
			}
		}
		return ret;
	}

	private String findMessageByPrefix(Map<String, String> messageMap,
			String prefix) {
		String ret = messageMap.get(prefix);
		if (ret == null) {
			for (Map.Entry<String, String> entry : messageMap.entrySet()) {
				if (StringUtils.startsWithIgnoreCase(entry.getKey(), prefix)) {
					return entry.getValue();
				}
			}
		}
		return ret;
	}

	/**
	 * Finds assertion id from a message with "Formula" catalog.
	 * 
	 * @param xbrlMessage
	 * @return the assertion id, or null
	 */
	private String extractAssertionId(XbrlMessage xbrlMessage) {
		// Only messages in the "Formula" catalog yield an id: a non-empty String tag is the id,
		// else a CalcDetail tag supplies its assertion id, and anything else gives null or empty,
		// which the caller skips.
		if (!"Formula".equals(xbrlMessage.getCatalog()))
			return null;
		// Extract by tag:
		String assertionId = (xbrlMessage.getTag() instanceof String) ? (String) xbrlMessage
				.getTag() : null;
		if (StringUtils.isEmpty(assertionId)) {
			CalcDetail detail = (xbrlMessage.getTag() instanceof CalcDetail) ? (CalcDetail) xbrlMessage
					.getTag() : null;
			if (detail != null && !StringUtils.isEmpty(detail.getAssertionId()))
				assertionId = detail.getAssertionId();
		}
		return assertionId;
	}

	/**
	 * 基于指定的formula执行，获取验证结果并根据断言ID绑定到变量.
	 * 
	 * @param result
	 */
	private void runFormulaAndBind(RecognitionResult result) {
		// Several formula locations are separated by '|', e.g. "a.xml|b.xml" gives two URIs;
		// StringUtils.split drops empty tokens.
		String[] formulaURIs = StringUtils.split(this.formulaURI, '|');
		XbrlInstance instance = result.getInstance();
		if (instance == null)
			return;
		// A fresh context collects only this run's messages, taking its XML resolver from the
		// instance's DTS.
		MessageHandlerContext handlerContext = new MessageHandlerContext();
		TaxonomySet dts = result.getInstance().getOwnerDTS();
		handlerContext.setXmlResolver(dts.getHandlerContext().getXmlResolver());
		XbrlLoader loader = XbrlLoader.create(dts);
		loader.load(result.getInstance(), formulaURIs, handlerContext);
		if (loader.getActiveDTS() != null && instance != null) {
			// Processing runs only when loading produced an active DTS, and formula tracing is
			// switched on in this context's options first.
			handlerContext.getOptions().setTraceFormula(true);
			new FormulaProcessor(loader.getActiveDTS().getProcessContext())
					.process(instance);
		}
		if (handlerContext.messages != null) {
			this.bindAssertionVariables(handlerContext, result);
		}
	}

	void validate(RecognitionResult result) {
		if (StringUtils.isEmpty(this.formulaURI)) {
			this.processMessages(result);
		} else {
			this.runFormulaAndBind(result);
		}
	}

}
