/*
 * Converts a recognized XBRL instance into a new target instance, rescales its monetary values and
 * validates the result. convert() reads parameters and metadata from the recognizer and the
 * recognition result, then picks the target entry schema and the internal namespace. It builds an
 * empty target document with the source's namespace declarations and calls copyFacts, which reads
 * the scale through parseScale, merges year-start duplicates and turns labelName attributes into
 * footnotes. The target is then saved to memory, that copy is validated, vendor-namespace
 * attributes are stripped and it is saved again. Outcomes go back as process-result keys;
 * counters, the id sequence and the footnote link are fields that are never reset.
 */
package net.obsavex.idata.convert;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.obsavex.recognizer.RecFile;
import net.obsavex.recognizer.RecVariation;
import net.obsavex.recognizer.RecognitionResult;
import net.obsavex.recognizer.Recognizer;
import net.obsavex.recognizer.ResultFile;
import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.DateUnionElement;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Footnote;
import net.obsavex.xbrl.core.FootnoteLink;
import net.obsavex.xbrl.core.LabelView;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.SchemaRef;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.XbrlOptions;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.core.formula.FormulaProcessor;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.io.Path;
import system.lang.Decimal;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTimeException;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.NameTable;
import system.xml.XmlBoolean;
import system.xml.schema.XmlSchema;

/**
 * 将识别出的XBRL实例转换为目标XBRL实例，并验证输出结果。
 */
class XbrlInstanceConverter {
	private static final Logger logger = Logger.getLogger(XbrlInstanceConverter.class);
	/**
	 * Supplies the source instance, the metadata and the process-result map that each step writes
	 * its outcome to; it must be set before convert runs.
	 */
	RecognitionResult recognitionResult;
	/**
	 * Source of the string parameters read in convert, such as the scale concept, the output
	 * directory and the specified entry URI.
	 */
	Recognizer recognizer;
	/**
	 * 输入标识的XBRL文档实例。
	 */
	private XbrlInstance sourceInstance;
	/**
	 * 目前输出实例，内容与sourceInstance同步，但结构可能稍有差异。
	 */
	private XbrlInstance targetInstance;

	/**
	 * Taken from the source instance's DTS; used to look up concepts, labels and schemas, and set
	 * as the target's DTS.
	 */
	private TaxonomySet taxonomySet;
	/**
	 * Document that wraps targetInstance; saveOutput serializes it.
	 */
	private XbrlDocument outputDocument;
	// 输出XBRL文件到指定目录。如果为空，则不输出文件。
	private String outputDir;
	// 临时文档的URI，用于映射到内存中。
	private String fileUri;
	/**
	 * Written into the copied schemaRef; convert resolves it from a parameter, from the result
	 * files or from the DTS entry file.
	 */
	private String entryUri;
	/**
	 * Prefix for a relative entryUri, used only when the resolver finds the joined URI.
	 */
	private String taxonomyBaseUrl = "http://xbrl.nafmii.org.cn/taxonomy/2016-12-31/cas/nafmii/";
	/**
	 * Elements in this namespace are counted but not copied; convert may replace it with a
	 * matching schema namespace.
	 */
	private String internalNamespace;
	/**
	 * Dropped from the root declarations; attributes in it are stripped before the final save.
	 */
	private String vendorNamespace = "http://www.vendor.example";
	// 上下文标识符使用的scheme。
	private String aqsiqSchemeUri = "http://www.aqsiq.gov.cn/";
	/**
	 * Counts skipped internal or tuple elements whose first child is an element; reported as
	 * OBSAVEX_FACT_COUNT.
	 */
	private int factCount;

	// 表示数量级（单位）的概念名称。
	private String scaleConcept;
	/**
	 * Null when the scale text is missing or unparsable, which leaves scaleDecimal unset and
	 * disables rescaling.
	 */
	private Number scaleFactor;
	private BigDecimal scaleDecimal;
	/**
	 * Negated, truncated base-10 log of the factor; it is added to decimals so precision keeps its
	 * meaning after multiplying.
	 */
	private int scaleExponent;

	// 期初与上年末日期重复时，如果为true则以期初数覆盖上年末数。
	private boolean mergeConflicts;
	/**
	 * Number of year-start and year-end pairs whose texts differed.
	 */
	private int conflictCount = 0;
	// 可能的冲突信息，文本版。
	private String conflictMessages = "";
	/**
	 * Last generated id number; it is kept across calls so generated ids do not repeat within one
	 * converter.
	 */
	private int idSequence;
	/**
	 * Resolver from the DTS; used to probe the joined entry URI and to map the temporary URI to an
	 * in-memory stream.
	 */
	private XbrlUrlResolver xmlResolver;
	// 用于标注Label标签注释。
	private FootnoteLink footnoteLink;

	/**
	 * Each step writes fields that later steps read, so the order below matters.
	 */
	void convert() throws IOException, DataModelException, DateTimeException {
		this.sourceInstance = recognitionResult.getInstance();
		this.taxonomySet = sourceInstance.getOwnerDTS();
		// The scale concept falls back from the parameter to the metadata to a built-in name, so
		// it is never empty after this.
		this.scaleConcept = recognizer.getParameterAsString("SCALE_CONCEPT");
		if (StringUtils.isEmpty(scaleConcept)) {
			scaleConcept = recognitionResult.getMetaData("SCALE_CONCEPT");
		}
		if (StringUtils.isEmpty(scaleConcept)) {
			scaleConcept = "obsavex:DuLiangHeng";
		}
		// An empty CFAE parameter means saveOutput writes no copy to an output directory.
		outputDir = recognizer.getParameterAsString("CFAE");
		xmlResolver = taxonomySet.getProcessContext().getHandlerContext().getXmlResolver();

		internalNamespace = "http://xbrl.nafmii.org.cn/taxonomy/2016-12-31/cas/nafmii/obsavex";
		String baseName = IOHelper.getFileName(sourceInstance.getOwnerDocument().getBaseURI());
		// Synthetic URI under which the target is named and later mapped to memory for validation;
		// its file name is the source's file name.
		fileUri = "http://www.app.example/xbrl/" + baseName;
		entryUri = recognizer.getParameterAsString("SPECIFIED_ENTRY_URI");
		if (StringUtils.isEmpty(entryUri)) {
			// On a match, the last result file of type entry with a non-empty name wins, because
			// later matches overwrite earlier ones; the stored candidate may still be null.
			if (recognitionResult.isMatched()) {
				for (ResultFile file : recognitionResult.getResultFiles()) {
					if ("entry".equals(file.getType())) {
						if (!StringUtils.isEmpty(file.getFileName())) {
							entryUri = file.getFullName();
						}
					}
				}
				recognitionResult.setProcessResult("CANDIDATE_ENTRY_URIS", entryUri);
			} else {
				// Without a match the entry URI stays empty; the inner texts of all matched
				// variation files are only reported as candidates, joined by a bar, as in a|b.
				StringBuilder text = new StringBuilder();
				List<RecVariation> variations = recognitionResult.getMatchedVariations();
				if (variations != null) {
					for (RecVariation variant : variations) {
						for (RecFile file : variant.getResult().getFiles()) {
							if (text.length() != 0) {
								text.append("|");
							}
							text.append(file.getInnerText());
						}
					}
				}
				if (text.length() > 0) {
					recognitionResult.setProcessResult("CANDIDATE_ENTRY_URIS", text.toString());
				}
			}
		}
		// Falls back to the DTS entry file, and records it as a candidate only when no candidate
		// was stored earlier.
		if (StringUtils.isEmpty(entryUri) && taxonomySet != null) {
			entryUri = taxonomySet.getEntryFile();
			Object val = recognitionResult.getProcessResult("CANDIDATE_ENTRY_URIS");
			if (val == null || StringUtils.isEmpty(val.toString())) {
				recognitionResult.setProcessResult("CANDIDATE_ENTRY_URIS", entryUri);
			}
			logger.warn(baseName + " targetSchemaRef = " + entryUri);
		}
		if (StringUtils.isEmpty(entryUri)) {
			logger.warn(baseName + " targetSchemaRef = null");
		} else if (!entryUri.startsWith("http://")) {
			String uri = taxonomyBaseUrl + entryUri;
			if (xmlResolver.exists(uri)) {
				entryUri = uri;
			}
		}

		// An absent parameter turns merging on by default.
		Object parameter = recognizer.getParameter("USING_DATA_0101");
		if (parameter == null) {
			mergeConflicts = true;
		} else {
			mergeConflicts = XmlBoolean.valueOf(parameter);
		}

		// Among schemas whose target namespace contains the marker, an exact match with the
		// default stops the search; otherwise the last match becomes the internal namespace.
		String s = internalNamespace;
		for (XmlSchema schema : taxonomySet.getSchemas()) {
			String targetNamespace = schema.getTargetNamespace();
			if (!StringUtils.isEmpty(targetNamespace) && targetNamespace.contains("obsavex")) {
				if (s.equals(targetNamespace)) {
					internalNamespace = targetNamespace;
					break;
				}
				internalNamespace = targetNamespace;
			}
		}

		XbrlDocument targetDoc = new XbrlDocument(fileUri, new NameTable());
		XbrlInstance targetXbrl = targetDoc.createXbrlInstance();
		// Copies the root namespace declarations except the default xmlns one and the vendor and
		// internal namespaces.
		for (XdmNode ns = sourceInstance.getFirstNS(); ns != null; ns = ns.getNextSibling()) {
			s = ns.getInnerText();// namespace
			if ("xmlns".equals(ns.getLocalName())) {
				continue;
			}
			if (vendorNamespace.equals(s)) {
				continue;
			}
			if (internalNamespace.equals(s)) {
				// 不使用内置命名空间。
				continue;
			}
			targetXbrl.addNamespace(targetDoc.createNSAttribute(ns.getLocalName(), s));
		}
		targetXbrl.setAttribute("xsi:schemaLocation",
				"http://xbrl.org/2006/xbrldi http://www.xbrl.org/2006/xbrldi-2006.xsd");//$NON-NLS-1$
		targetDoc.appendChild(targetXbrl);
		outputDocument = targetDoc;
		targetInstance = targetXbrl;

		// copyFacts needs the root and its declarations in place, because
		// removeDuplicateNamespaces compares against them.
		copyFacts();
		recognitionResult.setProcessResult("OBSAVEX_FACT_COUNT", factCount);
		// This first save still carries vendor-namespace attributes, and it is the stream that
		// validation loads.
		InputStream internal = saveOutput();
		// 验证并插入验证结果。
		validateInstance(internal);
		// After validation, vendor-namespace attributes are stripped from top-level children only.
		for (XdmNode child = targetXbrl.getFirstChild(); child != null; child = child.getNextSibling()) {
			Node[] attrs = child.getAttributes();
			if (attrs == null) {
				continue;
			}
			XdmElement element = (XdmElement) child;
			for (Node attrNode : attrs) {
				XdmAttribute attr = (XdmAttribute) attrNode;
				if (vendorNamespace.equals(attr.getNamespaceURI())) {
					element.removeAttributeNode(attr);
				}
			}
		}
		// The second save overwrites any disk copy with the stripped instance; its returned stream
		// is not used.
		saveOutput();
	}

	/**
	 * Keeps only digits, sign, dot and the Chinese numeral characters, then matches known unit
	 * words or parses a number. For example, 万元 reduces to 万 and gives 10000, text with none of
	 * these characters gives 1, and 0.001 parses as a Double.
	 */
	private void parseScale(String text) {
		if (StringUtils.isEmpty(text)) {
			scaleFactor = null;
			return;
		}
		StringBuilder sb = new StringBuilder(text);
		// Walks backwards so that each deletion leaves the characters not yet checked in place.
		for (int i = sb.length() - 1; i > -1; i--) {
			char ch = sb.charAt(i);
			if (ch == '十' || ch == '百' || ch == '千' || ch == '万' || ch == '亿' || ch == '.' || ch == '+' || ch == '-'
					|| Character.isDigit(ch)) {
				continue;
			}
			sb.delete(i, i + 1);
		}
		text = sb.toString();
		if ("万".equals(text)) {
			scaleFactor = 10_000;
			return;
		}
		if ("百万".equals(text)) {
			scaleFactor = 1_000_000;
			return;
		}
		if ("千万".equals(text)) {
			scaleFactor = 10_000_000;
			return;
		}
		if ("亿".equals(text)) {
			scaleFactor = 100_000_000;
			return;
		}
		if ("十亿".equals(text)) {
			scaleFactor = 1_000_000_000;
			return;
		}
		if ("百亿".equals(text)) {
			scaleFactor = 10_000_000_000L;
			return;
		}
		if ("百".equals(text)) {
			scaleFactor = 100;
			return;
		}
		if ("千".equals(text)) {
			scaleFactor = 1000;
			return;
		}
		if ("十".equals(text)) {
			scaleFactor = 10;
			return;
		}
		if (text.length() == 0) {
			scaleFactor = 1;
			return;
		}
		// An Integer is tried first, then a double; if both fail the factor becomes null and the
		// caller reports a unit error.
		try {
			scaleFactor = Integer.parseInt(text);
		} catch (NumberFormatException ex) {
			try {
				scaleFactor = Double.parseDouble(text);
			} catch (NumberFormatException ex2) {
				scaleFactor = null;
				System.err.println(this.toString() + " set invalid multiple: " + text);
				logger.error(this.toString() + " set invalid multiple: " + text);
			}
		}
	}

	// 将源实例的内容复制到目标实例，并按数量级换算货币数值。
	private void copyFacts() throws DataModelException, DateTimeException {
		XbrlInstance targetXbrl = this.targetInstance;

		XbrlDocument targetDocument = this.outputDocument;
		Map allFacts = this.sourceInstance.getAllFacts(false);

		// Scaling applies only when exactly one fact of the scale concept exists and its text is
		// non-empty; zero or several such facts leave scaleDecimal null.
		if (!StringUtils.isEmpty(this.scaleConcept)) {
			XbrlConcept concept = taxonomySet.getConcept(this.scaleConcept);
			if (concept != null) {
				List<Fact> facts = (List<Fact>) allFacts.get(concept.getQName());
				if (facts != null && facts.size() == 1) {
					String text = facts.get(0).getInnerText();
					if (!StringUtils.isEmpty(text)) {
						this.parseScale(text);
						if (scaleFactor == null) {
							recognitionResult.setProcessResult("单位错误：", "单位：" + this.scaleConcept + " = " + text);
						} else {
							// BigDecimal矫正double浮点的误差。
							scaleDecimal = new BigDecimal(scaleFactor.toString());
							// For example, a factor of 10000 gives log10 4 and an exponent of -4.
							scaleExponent = -(int) Math.log10(scaleFactor.doubleValue());
						}
					}
				}
			}// end if
		}// end if

		targetXbrl.setOwnerDTS(taxonomySet);
		this.outputDocument.setSchemas(taxonomySet);
		// 以 |name| 形式列出的元组本地名称，这些元素只计数，不复制。
		String tupleNames = this.recognitionResult.getMetaData("OBSAVEX_TUPLE_LOCAL_NAME");
		for (XdmNode child = sourceInstance.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.isElement()) {
				String ns = child.getNamespaceURI();
				// Internal-namespace elements are never copied; they are counted only when their
				// first child is an element.
				if (internalNamespace.equals(ns)) {
					if (child.firstChild() != null && child.firstChild().isElement()) {
						++factCount;
					}
					continue;
				}
				if (!StringUtils.isEmpty(tupleNames)) {
					String name = child.getLocalName();
					// The surrounding bars keep a name such as a from matching inside ab.
					if (tupleNames.indexOf("|" + name + "|") >= 0) {
						if (child.firstChild() != null && child.firstChild().isElement()) {
							++factCount;
						}
						continue;
					}
				}
				// Deep copy into the target document; later edits touch only the copy.
				XdmNode node = targetDocument.importNode(child, true);
				if (node instanceof Fact) {
					Fact fact = (Fact) node;
					Fact srcFact = (Fact) child;
					// With scale 10000, a monetary fact with text 12.34 and decimals 2 becomes
					// 123400.00 with decimals -2; INF or unparsable decimals are left unchanged.
					if (this.scaleDecimal != null && srcFact.getConcept() != null
							&& srcFact.getConcept().isMonetaryItem()) {
						String text = fact.getInnerText();
						if (!StringUtils.isEmpty(text)) {
							BigDecimal value = Decimal.parse(text);
							if (value != null) {
								fact.setInnerText(value.multiply(scaleDecimal).toPlainString());
								String decimals = fact.getDecimals();
								if (!"INF".equals(decimals)) {
									// MAX_VALUE serves as the marker for decimals that cannot be
									// parsed.
									int n = Int32.parse(decimals, Integer.MAX_VALUE);
									if (n != Integer.MAX_VALUE) {
										fact.setDecimals(Integer.toString(scaleExponent + n));
									}
								}
							}
						}
					}
				} else if (child instanceof SchemaRef) {
					if (!StringUtils.isEmpty(this.entryUri) && node instanceof SchemaRef) {
						((SchemaRef) node).setHref(this.entryUri);
					}
				} else {
					// Contexts get the fixed identifier scheme; namespace cleanup runs only for
					// nodes that are neither facts nor schemaRefs.
					if (node instanceof Context) {
						if (!StringUtils.isEmpty(aqsiqSchemeUri)) {
							((Context) node).getIdentifier().setScheme(this.aqsiqSchemeUri);
						}
					}
					XbrlHelper.removeRedundanceNamespaceDecl((XdmElement) node);
					removeDuplicateNamespaces((XdmElement) node);
				}
				// 对指定入口文件，将该元素改名
				if (this.entryUri != null && "CollectionTranslationDifferencesArisingFromTranslationOfForeignCurrencyFinancialStatements".equals(node.getLocalName())
						&& (this.entryUri.endsWith("/nafmii_cln_entry_point_phase1-part1.xsd")
								|| this.entryUri.endsWith("/nafmii_cln_entry_point_phase1-part2.xsd"))) {
					// The replacement keeps the text and attributes of the original, but not its
					// child elements.
					XdmElement item = targetDocument.createElement(
							"CollectionDifferenceOnTranslationOfForeignCurrencyFinancialStatements",
							node.getNamespaceURI());
					if (item != null) {
						item.setInnerText(node.getInnerText());
						Node[] attrs = node.getAttributes();
						if (attrs != null) {
							for (Node attrNode : attrs) {
								item.addAttribute((XdmAttribute) attrNode);
							}
						}
						node = item;
					}
				}
				if (node != null) {
					targetXbrl.appendChild(node);
				}
			}
		}
		// Only instant-period concepts are checked, one concept group at a time, before the
		// footnote step, so removed facts never receive footnotes.
		for (List<Fact> facts : (Collection<List<Fact>>) targetXbrl.getAllFacts(false).values()) {
			if (facts.size() > 0) {
				Fact first = facts.get(0);
				if (first.getConcept() != null && first.getConcept().getPeriodType() == PeriodType.Instant) {
					this.resolveYearStartDuplicates(facts);
				}
			}
		}

		for (List<Fact> facts : (Collection<List<Fact>>) targetXbrl.getAllFacts(true).values()) {
			for (Fact fact : facts) {
				this.moveLabelToFootnote(fact);
			}
		}
		// Reported even when zero, so callers always find both keys.
		recognitionResult.setProcessResult("DATA_PERIOD_0101_CONFLICT_COUNT", conflictCount);
		recognitionResult.setProcessResult("DATA_PERIOD_0101_CONFLICT_MSG", conflictMessages);
	}

	/**
	 * 将Label名称的批注从labelName属性移动到注释元素（Footnote）。
	 */
	private void moveLabelToFootnote(Fact fact) {
		// Only facts whose concept type lies in the numeric data-type registry namespace and that
		// carry attributes are examined. An id is ensured first because the footnote locator and
		// label are built from it. A data-model error is logged and ends processing of that fact.
		try {
			if (fact == null || fact.getConcept() == null) {
				return;
			}
			XbrlConcept concept = fact.getConcept();
			if (concept.getSchemaTypeName() == null) {
				return;
			}
			if ("http://www.xbrl.org/dtr/type/numeric".equals(concept.getSchemaTypeName().getNamespaceURI())
					&& fact.getAttributeCount() > 0) {
				for (Node attrN : fact.getAttributes()) {
					if (attrN instanceof XdmAttribute) {
						XdmAttribute attr = (XdmAttribute) attrN;
						if (attr.getLocalName().equals("labelName")) {
							XbrlInstance instance = fact.getXbrlInstance();
							if (instance != null) {
								ensureFactId(fact);
								if (this.addFootnote(attr.getInnerText(), fact, instance)) {
									fact.removeAttributeNode(attr);
								}
							}
						}
					}
				}// end for attrN
			}
		} catch (DataModelException e) {
			logger.error("remove invalid attribute: ", e);
		}
	}

	/**
	 * A single footnote link is created on first use and shared by all later calls; it is appended
	 * to the instance of the first fact. Each call adds a locator, a footnote tagged zh and
	 * labelled footnote_ plus the fact id, and an arc joining them, so fact f3 gets footnote_f3.
	 * It always returns true.
	 */
	private boolean addFootnote(String text, Fact fact, XbrlInstance instance) {
		if (footnoteLink == null) {
			footnoteLink = instance.createFootnoteLink();
			footnoteLink.setRole("http://www.xbrl.org/2003/role/link");
			instance.appendChild(footnoteLink);
		}
		Loc loc = footnoteLink.createLoc(fact, fact.getId());
		Footnote footnote = footnoteLink.createFootnote("footnote_" + fact.getId(), text, "zh");
		footnote.setRole("http://www.xbrl.org/2003/role/footnote");
		Arc arc = footnoteLink.createArc(QNameConstants.footnoteArc,
				"http://www.xbrl.org/2003/arcrole/fact-footnote", "1.0");
		arc.setFrom(loc.getLabel());
		arc.setTo(footnote.getLabel());
		footnoteLink.appendChild(loc);
		footnoteLink.appendChild(footnote);
		footnoteLink.appendChild(arc);
		return true;
	}

	/**
	 * Keeps an existing id; otherwise it tries f1, f2 and so on, continuing from idSequence and
	 * skipping any id the document already uses.
	 */
	private String ensureFactId(Fact fact) {
		String ret = fact.getId();
		XbrlDocument document = fact.getOwnerDocument();
		if (StringUtils.isEmpty(ret)) {
			while (true) {
				ret = "f" + (++idSequence);
				if (document.getElementById(ret) == null) {
					break;
				}
			}
			fact.setId(ret);
			return ret;
		}
		return ret;
	}

	/**
	 * 处理期初日期（-01-01）与上年末日期的重复值：期初值为空时直接删除；找到同一父元素下的上年末值时，
	 * 按设置以期初值覆盖上年末值，并删除期初值。
	 * 
	 * @param facts 同一概念的事实列表
	 */
	private void resolveYearStartDuplicates(List<Fact> facts) throws DateTimeException {
		// Walks backwards so that removing index i does not shift facts not yet visited.
		for (int i = facts.size() - 1; i > -1; i--) {
			Fact fact = facts.get(i);
			String date = (String) fact.getContext().getPeriodDuration().getValue();
			if (!StringUtils.endsWith(date, "-01-01")) {// 期初日期
				continue;
			}
			XdmElement parent = fact.getParent();
			if (StringUtils.isEmpty(fact.getInnerText())) {
				// 期初值为空，直接删除。
				parent.removeChild(fact);
				facts.remove(i);
				continue;
			}
			// The matching year-end date is the day before, so 2016-01-01 gives 2015-12-31; text
			// after ten characters, such as a time zone, is cut off.
			Date startDate = Date.parseDate(date);
			String dateStr = startDate.add(DateUnionElement.MinusP1D).toString();
			if (dateStr.length() != 10) {
				dateStr = dateStr.substring(0, 10);
			}
			for (int j = facts.size() - 1; j > -1; j--) {
				Fact other = facts.get(j);
				// Only a fact under the same parent counts as a duplicate.
				if (fact == other || other.getParent() != parent) {
					continue;
				}
				date = (String) other.getContext().getPeriodDuration().getValue();
				if (!dateStr.equals(date)) {
					continue;
				}
				// With merging on, the year-start value and decimals overwrite the year-end fact,
				// and a differing pair adds a line such as Label(2016-01-01) = 100 != 90. Either
				// way the year-start fact is then removed; without a matching year-end fact it
				// stays.
				if (this.mergeConflicts) {
					if (!StringUtils.equals(fact.getInnerText(), other.getInnerText())) {
						String conflict = XbrlHelper.getLabel(fact.getConcept(), taxonomySet, LabelView.LabelQName);
						conflict += "(" + fact.getContext().getPeriodDuration().getValue() + ") = " + fact.getInnerText();
						conflict += " != " + other.getInnerText();
						conflictMessages += conflict + "\n";
						++conflictCount;
					}
					other.setInnerText(fact.getInnerText());
					other.setDecimals(fact.getDecimals());
				}
				parent.removeChild(fact);
				facts.remove(i);
				break;
			}// end for facts-j
		} // end for facts-i
	}

	// 验证指定流的XBRL文件
	private void validateInstance(InputStream stream) {
		// A fresh context collects the messages of this load only.
		DefaultHandlerContext context = new DefaultHandlerContext();
		context.setDefaultLang("zh");
		context.setXmlResolver(xmlResolver);
		if (taxonomySet != null) {
			// The special calculation option goes from the metadata into both the taxonomy's
			// options and the new context.
			XbrlOptions options = taxonomySet.getHandlerContext().getOptions();
			String key = "NAFMII_SPECIAL_CALCULATION";
			options.setOption(key, recognitionResult.getMetaData(key));
			System.out.println(key + recognitionResult.getMetaData(key));
			context.getOptions().setOption(key, recognitionResult.getMetaData(key));
		}
		XbrlLoader loader;
		try {
			// Maps the synthetic URI to the in-memory stream so the loader reads the saved bytes;
			// the finally block clears the mapping even when loading fails.
			xmlResolver.addFileMapping(fileUri, stream);
			loader = XbrlLoader.create(taxonomySet);
			loader.load(fileUri, context);
		} finally {
			xmlResolver.addFileMapping(fileUri, null);
		}
		XbrlInstance instance = XbrlHelper.getXbrlInstance(loader.getDocument(fileUri));
		// Formulas run only when both a DTS and an instance were loaded.
		if (loader.getActiveDTS() != null && instance != null) {
			FormulaProcessor processor = new FormulaProcessor(loader.getActiveDTS().getProcessContext());
			processor.process(instance);
		}
		StringBuilder text = new StringBuilder();
		// Only errors and warnings enter the text, which reads OK when there are none; the raw
		// list is stored as well.
		for (XbrlMessage message : context.messages) {
			switch (message.getLevel()) {
			case Error:
				text.append("[错误]: ").append(message.getMessage()).append("\n");
				break;
			case Warning:
				text.append("[警告]: ").append(message.getMessage()).append("\n");
				break;
			default:
			}
		}
		if (text.length() == 0) {
			text.append("OK");
		}
		recognitionResult.setProcessResult("TARGET_XBRL_VALIDATE_MESSAGE", text.toString());
		recognitionResult.setProcessResult("TARGET_XBRL_VALIDATE_OBJECT", context.messages);
	}

	// 将输出文档保存到内存流；另存文件时，临时把schemaRef改为入口文件名，保存后恢复。
	private InputStream saveOutput() throws IOException {
		// The memory copy is saved before the href change, so it keeps the full entry URI that
		// validation needs.
		FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
		this.outputDocument.save(bos);
		InputStream internalStream = bos.getInputStream();
		String oldSchema = null;
		try {
			XdmNode child = targetInstance.getFirstChild();
			for (; child != null; child = child.getNextSibling()) {
				if (child instanceof SchemaRef) {
					SchemaRef ref = (SchemaRef) child;
					oldSchema = ref.getHref();
					// Disk copies refer only to the entry file name.
					ref.setHref(IOHelper.getFileName(this.entryUri));
					break;
				}
			}
			// 保存文件xbrl文件到本地路径
			File dir = new File("C:\\temp");
			if (dir.exists()) {
				this.outputDocument.save("C:\\temp\\na.xml");
			}
			if (!StringUtils.isEmpty(outputDir)) {
				dir = new File(outputDir);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// The file name comes from the document base URI, which is the source file's name.
				String path = Path.combine(outputDir, IOHelper.getFileName(outputDocument.getBaseURI()));
				this.outputDocument.save(path);
			}
		} finally {
			// The href is restored only when the original was non-empty, so the in-memory document
			// keeps the full URI for later steps.
			if (!StringUtils.isEmpty(oldSchema)) {
				XdmNode child = targetInstance.getFirstChild();
				for (; child != null; child = child.getNextSibling()) {
					if (child instanceof SchemaRef) {
						SchemaRef ref = (SchemaRef) child;
						ref.setHref(oldSchema);
						break;
					}
				}
			}
		}
		return internalStream;
	}

	/**
	 * 递归遍历文档，删除其中与目标实例重复定义的前缀。
	 */
	private void removeDuplicateNamespaces(XdmElement element) {
		// A declaration is removed only when both its prefix and its URI match one on the target
		// root, since the root already supplies it; the method then recurses into child elements.
		XdmNode ns = element.getFirstNS();
		for (; ns != null; ns = ns.getNextSibling()) {
			XdmNode iNs = targetInstance.getFirstNS();
			for (; iNs != null; iNs = iNs.getNextSibling()) {
				if (iNs.getInnerText().equals(ns.getInnerText()) && iNs.getLocalName().equals(ns.getLocalName())) {
					element.removeAttributeNode((XdmAttribute) ns);
					break;
				}
			}
		}
		XdmNode child = element.firstChild();
		while (child != null) {
			if (child.isElement()) {
				this.removeDuplicateNamespaces((XdmElement) child);
			}
			child = child.nextSibling();
		}
	}
}
