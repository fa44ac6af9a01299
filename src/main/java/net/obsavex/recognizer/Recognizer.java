/*
 * Loads a recognition configuration once per path, sharing it across instances through a weakly
 * referenced static cache. It then matches input against the configuration's tree of variations;
 * the input can be an XBRL file, a loaded instance, an Excel workbook or a metadata map. Each
 * entry point builds a fresh RecognitionResult, copies in this recognizer's parameters and walks
 * the top-level variations, applying nested ones recursively, then asks the result to select a
 * winner. Variables bound by a variation stay declared in the result's XQuery session only while
 * that variation and its nested variations run. The validation context created by process(String)
 * is kept on the instance and passed on to results built later, and isDynamicXbrlCacheHome
 * memoizes its scan of the configuration.
 */
package net.obsavex.recognizer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.obsavex.idata.convert.Xbrl2XbrlProcessor;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.core.conformance.AbstractNode;
import net.obsavex.xbrl.core.conformance.Data;
import net.obsavex.xbrl.core.formula.FormulaProcessor;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.xml.sax.InputSource;

import system.io.FastByteArrayInputStream;
import system.io.IOHelper;
import system.lang.CLRString;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.api.XQuerySession;
import system.qizx.api.util.time.DateTimeBase;
import system.qizx.xdm.IQName;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.SingleDecimal;
import system.qizx.xquery.dt.SingleDouble;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleString;
import system.xml.XmlBoolean;

/**
 * The static cache is shared by every instance, while parameters, the memoized cache-home flag and
 * the validation context belong to one instance.
 */
public class Recognizer implements RecognizerConstants {
	/**
	 * 配置文件的缓存.
	 */
	private static Map<String, WeakReference<RecognizerElement>> configCache = new ConcurrentHashMap<>();

	/**
	 * 配置树的顶.
	 */
	private RecognizerElement config;

	/**
	 * 配置文件路径.
	 */
	private String configFileName;

	/**
	 * 判断 动态缓存.
	 */
	private Boolean dynamicCacheHome;

	/**
	 * Used here only to report failures of the xbrl-to-xbrl step in process(XbrlInstance).
	 */
	private static final Logger logger = Logger.getLogger(Recognizer.class);

	/**
	 * 创建 Recognizer.
	 * 
	 * @param configFile 配置文件
	 */
	public Recognizer(String configFile) {
		// Passing null makes the other constructor open the file named by configFile itself.
		this(configFile, null);
	}

	/**
	 * 创建 Recognizer.
	 * 
	 * @param configFile 配置文件
	 * @param is 配置文件输入流
	 */
	public Recognizer(String configFile, InputStream is) {
		// An empty or null path is rejected before any stream is consulted, because the path is
		// also the cache key.
		if (StringUtils.isEmpty(configFile)) {
			throw new IllegalArgumentException("configFile is null.");
		}

		// Ownership is recorded before is is reassigned: only a stream opened here is closed here,
		// and a caller-supplied stream is left open for the caller.
		boolean opened = is == null; // 自行打开的流由自己关闭
		if (is == null) {
			is = IOHelper.toInputStream(new File(configFile));
		}

		// Covers the case where the file helper produced no stream for the path.
		if (is == null) {
			throw new IllegalArgumentException("config stream is null.");
		}

		// On a cache hit for this path, loadConfig returns the shared configuration without
		// reading the stream at all.
		config = loadConfig(configFile, is);
		if (opened) {
			// Close failures are ignored because the configuration is already loaded at this
			// point.
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Empties the shared cache so later constructions reparse their files; instances already built
	 * keep the configuration they hold.
	 */
	public static void doClearCache() {
		configCache.clear();
	}
	
	/**
	 * configFileName is recorded even on a cache hit, because every result created later is
	 * labelled with it.
	 */
	private RecognizerElement loadConfig(String configFile, InputStream is) {
		this.configFileName = configFile;
		// The key is the exact configFile string, so two spellings of one path are parsed and
		// cached separately.
		WeakReference<RecognizerElement> ref = configCache.get(configFile);
		// A weak reference cleared by the garbage collector yields null here, and the file is then
		// parsed again.
		RecognizerElement cached = ref != null ? ref.get() : null;
		if (cached != null) {
			return cached;
		}

		RecognizerElement config = new RecognizerElement();
		config.parse(configFile, is);
		// Replaces any cleared entry for this path with the freshly parsed configuration.
		configCache.put(configFile, new WeakReference<RecognizerElement>(config));
		return config;
	}

	/**
	 * 动态 Cache 参数名.
	 */
	static final QName cacheHomeName = IQName.get("XBRL_CACHE_HOME");
	
	/**
	 * 判断是否存在动态 Cache 参数.
	 */
	public boolean isDynamicXbrlCacheHome() {
		// The scan runs once: the flag is null until then and afterwards holds the answer, which
		// is false when there is no configuration.
		if (dynamicCacheHome == null) {
			dynamicCacheHome = Boolean.FALSE;

			if (config == null) {
				return dynamicCacheHome;
			}

			// Only the data children of top-level variations are inspected; nested variations are
			// not searched.
			for (RecVariation variation : config.getVariations()) {
				Data data = variation.getData();
				if (data == null) {
					continue;
				}

				for (AbstractNode node : data.getChildren()) {
					if (node instanceof ExpressionParameter) {
						ExpressionParameter expr = (ExpressionParameter) node;

						// This compares the whole qualified name, whereas applyVariation tests
						// only the local part XBRL_CACHE_HOME.
						if (cacheHomeName.equals(expr.getParameterName())) {
							dynamicCacheHome = Boolean.TRUE;
							return dynamicCacheHome;
						}
					}
				}
			}
		}

		return dynamicCacheHome;
	}

	/**
	 * 参数集
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();

	/**
	 * 添加参数.
	 */
	public void addParameter(String name, Object value) {
		// Null or empty names are ignored; a repeated name overwrites the earlier value, and null
		// values are stored as given.
		if (!StringUtils.isEmpty(name)) {
			parameters.put(name, value);
		}
	}

	/**
	 * 获取参数.
	 */
	public Object getParameter(String name) {
		// A null name returns null without a lookup.
		if (parameters != null && name != null) {
			return parameters.get(name);
		}

		return null;
	}

	/**
	 * 以 Boolean 类型获取参数.
	 */
	public boolean getParameterAsBoolean(String name) {
		Object v = getParameter(name);
		// A missing parameter reaches XmlBoolean.valueOf as null, and that method decides how it
		// converts.
		return XmlBoolean.valueOf(v);
	}

	/**
	 * 以 String 类型获取参数.
	 */
	public String getParameterAsString(String name) {
		Object v = getParameter(name);
		// A missing or null parameter becomes the empty string, which callers test with
		// StringUtils.isEmpty to treat it as unset.
		return (v == null) ? "" : v.toString();
	}

	/**
	 * 识别.
	 * 
	 * @param fileName xbrl 文件路径
	 */
	public RecognitionResult process(String fileName) {
		// Validation during loading is switched on only when the configuration declares labels or
		// validations.
		boolean validate = (config != null && config.hasLabelOrValidation());
		XbrlLoader loader = new XbrlLoader();
		loader.getHandlerContext().getOptions().setValidate(validate);
		loader.getHandlerContext().setDefaultSilence(true);
		// With validation, a new MessageHandlerContext is installed on the loader after the option
		// calls above, and it is stored on this instance so that process(XbrlInstance) copies it
		// onto the result.
		if (validate) {
			validationContext = new MessageHandlerContext();
			loader.setHandlerContext(validationContext);
		}
		String url = fileName;

		// Only paths ending in .del, in any letter case, are read ahead to check whether the
		// content starts with a comment; all other paths go straight to the loader.
		if (url != null && StringUtils.endsWithIgnoreCase(url, ".del")) {
			XbrlUrlResolver resolver = loader.getHandlerContext().getXmlResolver();

			// A plain local path that exists is turned into a file URI for the resolver, for
			// example C:\a\b.del becomes file:/C:/a/b.del; URLs and missing files pass through
			// unchanged.
			if (!(url.startsWith("http://") || url.startsWith("file:/"))) {
				File file = new File(url);

				if (file.exists()) {
					url = file.toURI().toASCIIString();
				}
			}

			InputStream is = resolver.resolveEntity("", url, null).getByteStream();
			String xbrlText = IOHelper.toString(is);
			// 以注释开头的内容: 前面补上空的 xbrl 根元素后再加载
			if (xbrlText != null && CLRString.trim(xbrlText).startsWith("<!--")) {
				InputSource ctx = new InputSource(url);
				// For example, text starting with "<!-- x -->" is placed after an XML declaration
				// and an empty xbrl root element, then parsed from memory under the original URL
				// as the system id.
				String xbrl = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xbrl xmlns=\"http://www.xbrl.org/2003/instance\" />"
						+ CLRString.trim(xbrlText);

				try {
					FastByteArrayInputStream fis = new FastByteArrayInputStream(xbrl.getBytes("UTF-8"));
					fis.reset();
					ctx.setByteStream(fis);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				loader.load(ctx);
			} else {
				loader.load(url);
			}
		} else {
			loader.load(url);
		}

		// The instance is taken from the document loaded for fileName; if there is none, formulas
		// are skipped and null is returned.
		XbrlInstance inst = XbrlHelper.getXbrlInstance(loader.getDocument(fileName));

		// Formula processing runs only after a load with validation on and a usable DTS, and it
		// finishes before recognition starts.
		if (validate && loader.getActiveDTS() != null && inst != null) {
			FormulaProcessor processor = new FormulaProcessor(loader.getActiveDTS().getProcessContext());
			processor.process(inst);
		}

		if (inst == null) {
			return null;
		}

		return process(inst);
	}

	/**
	 * 校验加载时使用的处理上下文.
	 */
	private MessageHandlerContext validationContext;

	/**
	 * 识别
	 * 
	 * @param result
	 *          识别结果
	 */
	private void recognize(RecognitionResult result) {
		// Without a configuration the result is left untouched: nothing is selected and reset is
		// not called.
		if (config == null) {
			return;
		}

		// Top-level variations are tried in order; a matching variation flagged matchBreak stops
		// the remaining ones, and a variation that does not match never stops the loop.
		for (RecVariation variation : config.getVariations()) {
			if (variation.getData() != null) {
				if (applyVariation(variation, result, null)) {
					if (variation.isMatchBreak()) {
						break;
					}
				}
			}
		}

		// When the xbrl-to-xbrl action parameter is set, selection uses the matched variation;
		// otherwise it goes by priority.
		if (!StringUtils.isEmpty(getParameterAsString(RecognizerConstants.XBRL2XBRL_TYPE))) {
			result.selectMatchedVariation(this);
		} else {
			result.selectByPriority(this);
		}
		// As a fallback, when nothing matched and the result is marked deleted, the first
		// candidate is chosen; candidates are registered in applyVariation by filters that use the
		// report type.
		if (!result.isMatched() && result.isDeleted()) {
			result.selectFirstCandidate(this);
		}

		result.reset();
	}

	/**
	 * Flattens the variations depth-first in pre-order; for example, top-level A nesting A1, which
	 * nests A1a, followed by top-level B yields A, A1, A1a, B.
	 */
	public List<RecVariation> getVariations() {
		List<RecVariation> result = new ArrayList<RecVariation>();

		if (config != null) {
			for (RecVariation variation : config.getVariations()) {
				result.add(variation);
				collectVariations(variation, result); // 递归加入
			}
		}

		return result;
	}

	/**
	 * 递归加入
	 * 
	 * @param variation
	 *          原型配置
	 * @param result
	 *          目标列表
	 */
	private void collectVariations(RecVariation variation, List<RecVariation> result) {
		RecVariation[] subs = variation.getNestedVariations();

		// A null or empty nested array ends the recursion for that branch.
		if (subs != null && subs.length > 0) {
			for (int i = 0; i < subs.length; i++) {
				RecVariation var = subs[i];
				result.add(var);
				collectVariations(var, result); // 递归加入
			}
		}
	}

	/**
	 * Walks the same top-level variations as recognize but through applyVariationWithCache;
	 * selection is always by priority, with no deleted-candidate fallback.
	 */
	private void recognizeWithCache(RecognitionResult result) {
		if (config == null) {
			return;
		}

		for (RecVariation variation : config.getVariations()) {
			if (variation.getData() != null) {
				if (applyVariationWithCache(variation, result, null)) {
					if (variation.isMatchBreak()) {
						break;
					}
				}
			}
		}

		result.selectByPriority(this);

		result.reset();
	}

	/**
	 * 应用规则.
	 *
	 * @param variation
	 *          规则
	 * @param result
	 *          当前识别上下文
	 * @param parent
	 *          父级规则 null: 顶级规则（最上层）
	 */
	private boolean applyVariation(RecVariation variation, RecognitionResult result, RecVariation parent) {
		// The data must be FileNameRules; any other Data type fails here with a
		// ClassCastException.
		FileNameRules data = (FileNameRules) variation.getData();
		// Everything this level binds goes into this map: rule captures, parameters and results.
		// The map is the context's own scope and is undeclared from the session in the finally
		// block.
		Map<QName, Item> variables = new HashMap<QName, Item>();
		boolean matched = false;

		FileNameRule[] rules = data.getRules();
		// Rules are alternatives: the first one that matches ends the search. The map is passed to
		// each rule tried, so rules can add entries to it.
		for (FileNameRule rule : rules) {
			if (rule.match(result, variables)) {
				matched = true;
				break;
			}
		}

		// Only top-level variations are gated by their rules. A nested variation whose rules all
		// fail still runs its children, and a variation with no rules always proceeds.
		if (rules != null && rules.length > 0) { // 顶级规则不匹配立即退出
			if (parent == null && !matched) {
				return false;
			}
		}

		XQuerySession session = result.getSession();
		try {
			VariationContext vc = new VariationContext();

			vc.variables = variables;
			vc.variation = variation;
			vc.parentVariation = parent;

			// The context is installed on the result before any child is evaluated, so child
			// evaluation happens with this variation's context current.
			result.setVariationContext(vc); // 设置变量上下文

			// 求值参数
			for (AbstractNode child : data.getChildren()) {
				if (child instanceof ExpressionParameter) {
					ExpressionParameter exp = (ExpressionParameter) child;
					// XBRL_CACHE_HOME is bound to its raw expression text as a string instead of
					// being evaluated.
					if("XBRL_CACHE_HOME".equals(exp.getParameterName().getLocalPart())) {
						String cacheFolder = exp.getValueExpression();
						
						variables.put(exp.getParameterName(), new SingleString(cacheFolder));
						session.getContext().declareVariable(exp.getParameterName(), XQItemType.ANY);
					}
					else {
						ItemSequence value = exp.evaluate(result);
						variables.put(exp.getParameterName(), value);
						session.getContext().declareVariable(exp.getParameterName(), XQItemType.ANY);
					}
				} else if (child instanceof TestFilter) {
					TestFilter filter = (TestFilter) child;
					// A failing test filter rejects the variation: the method returns false, which
					// the caller treats as no match, and the finally block still undeclares the
					// variables.
					if (!filter.evaluate(result)) {
						return false;
					}

					// For a deleted result, a passed filter that uses the report type registers
					// this context as a candidate for the fallback in recognize.
					if (result.isDeleted()) {
						if (filter.usesReportType()) {
							result.registerCandidateContext(vc);
						}
					}
				} else if (child instanceof RecNegatedLabel) {
					RecNegatedLabel label = (RecNegatedLabel) child;
					label.evaluate(result);
				} else if (child instanceof RecValidation) {
					RecValidation v = (RecValidation) child;
					v.validate(result);
				} else if (child instanceof RecCellFilter) {
					RecCellFilter cf = (RecCellFilter) child;
					cf.eval(result);
				} else if (child instanceof RecCellValue) {
					RecCellValue cellValue = (RecCellValue) child;
					cellValue.eval(result);
				} else if (child instanceof RecMessage) {
					RecMessage msg = (RecMessage) child;
					msg.eval(result);
				}
			}

			// Result parameters are evaluated against this context and join the same scope, so
			// they remain declared in the session while the nested variations below run.
			if (variation.getResult() != null) {
				// 求值结果
				for (ParameterReference ref : variation.getResult().getItems()) {
					ItemSequence value = ref.evaluateWithContext(result, vc);
					variables.put(ref.resolveName(), value);
					session.getContext().declareVariable(ref.resolveName(), XQItemType.ANY);
				}
			}

			// Reached only when no filter failed, so this registration never happens for a
			// rejected variation.
			result.registerVariationContext(vc);

			RecVariation[] variations = variation.getNestedVariations();

			// Nested variations are tried in order with this variation as their parent. Their
			// return value matters only for matchBreak; this variation returns true whatever they
			// do.
			if (variations != null && variations.length > 0) { // 递归执行
				for (int i = 0; i < variations.length; i++) {
					RecVariation var = variations[i];

					if (applyVariation(var, result, variation)) {
						if (var.isMatchBreak()) {
							break;
						}
					}
				}
			}
		} finally {
			// Every name bound at this level is undeclared, rule captures included, so a sibling
			// variation starts without them. This also runs after the filter's early return and on
			// exceptions.
			for (QName name : variables.keySet()) {
				session.getContext().removeVariable(name);
			}
		}

		return true;
	}

	/**
	 * Same walk as applyVariation, used only to choose a cache directory; it evaluates parameters
	 * and test filters and ignores labels, validations, cells and messages.
	 */
	private boolean applyVariationWithCache(RecVariation variation, RecognitionResult result, RecVariation parent) {
		FileNameRules data = (FileNameRules) variation.getData();
		Map<QName, Item> variables = new HashMap<QName, Item>();
		boolean matched = false;

		FileNameRule[] rules = data.getRules();
		for (FileNameRule rule : rules) {
			if (rule.match(result, variables)) {
				matched = true;
				break;
			}
		}

		if (rules != null && rules.length > 0) { // 顶级规则不匹配立即退出
			if (parent == null && !matched) {
				return false;
			}
		}

		XQuerySession session = result.getSession();
		try {
			VariationContext vc = new VariationContext();

			vc.variables = variables;
			vc.variation = variation;
			vc.parentVariation = parent;

			result.setVariationContext(vc); // 设置变量上下文

			// 求值参数
			for (AbstractNode child : data.getChildren()) {
				if (child instanceof ExpressionParameter) {
					ExpressionParameter exp = (ExpressionParameter) child;

					/**
					 * 设置动态 XBRL_CACHE_HOME
					 */
					if (result.resolver != null && "XBRL_CACHE_HOME".equals(exp.getParameterName().getLocalPart())) {
						String expression = exp.getValueExpression();

						if (!StringUtils.isEmpty(expression) && new File(expression).exists()) { // 须是存在的文件
							if (!StringUtils.equals(result.resolver.getCacheBase(), expression)) {
								result.resolver.setCacheBase(expression);
							}

							return true; // 缓存识别只识别一个
						}
					}

					ItemSequence value = exp.evaluate(result);
					variables.put(exp.getParameterName(), value);
					session.getContext().declareVariable(exp.getParameterName(), XQItemType.ANY);
				} else if (child instanceof TestFilter) {
					TestFilter filter = (TestFilter) child;
					if (!filter.evaluate(result)) {
						return false;
					}
				}
			}

			// 求值结果
			for (ParameterReference ref : variation.getResult().getItems()) {
				ItemSequence value = ref.evaluateWithContext(result, vc);
				variables.put(ref.resolveName(), value);
				session.getContext().declareVariable(ref.resolveName(), XQItemType.ANY);
			}

			result.registerVariationContext(vc);

			RecVariation[] variations = variation.getNestedVariations();

			// Recursion uses the cache variant, so a cache home found in a nested variation
			// returns true to this loop, where matchBreak decides whether the remaining siblings
			// run.
			if (variations != null && variations.length > 0) { // 递归执行
				for (int i = 0; i < variations.length; i++) {
					RecVariation var = variations[i];

					if (applyVariationWithCache(var, result, variation)) {
						if (var.isMatchBreak()) {
							break;
						}
					}
				}
			}
		} finally {
			for (QName name : variables.keySet()) {
				session.getContext().removeVariable(name);
			}
		}

		return true;
	}

	/**
	 * The result is labelled with the document's base URI and carries the validation context from
	 * this recognizer's most recent process(String) call, if any.
	 */
	public RecognitionResult process(XbrlInstance inst) {
		if (inst == null) {
			return null;
		}

		RecognitionResult result = new RecognitionResult(this.configFileName); // 识别结果
		result.setInputFileName(inst.getOwnerDocument().getBaseURI());
		result.setInstance(inst); // 输入 XBRL 实例
		result.validationContext = validationContext;
		// Parameters are copied into the result before recognition runs.
		result.mergeAttributes(parameters);

		recognize(result); // 识别

		// Of the entry points, only this one runs the xbrl-to-xbrl step, and only when the action
		// parameter is non-empty. Any Throwable is logged and the recognized result is returned
		// anyway.
		if (!StringUtils.isEmpty(getParameterAsString(RecognizerConstants.XBRL2XBRL_TYPE))) {
			try {
				Xbrl2XbrlProcessor processor = new Xbrl2XbrlProcessor();

				processor.setResult(this, result);
				processor.process();
			} catch (Throwable e) {
				logger.error("do xbrl2xbrl", e);
			}
		}

		return result;
	}

	/**
	 * The workbook variant sets no instance and no validation context and runs no xbrl-to-xbrl
	 * step; a null workbook yields null instead of an empty result.
	 */
	public RecognitionResult process(String fileName, Workbook wk) {
		if (wk == null) {
			return null;
		}

		RecognitionResult result = new RecognitionResult(this.configFileName); // 识别结果
		result.setInputFileName(fileName);
		result.setExcelBook(wk);
		result.mergeAttributes(parameters);

		recognize(result); // 识别

		return result;
	}

	/**
	 * Does nothing for an empty file name, a null resolver or a configuration without an
	 * XBRL_CACHE_HOME parameter. Otherwise it runs the cache walk only for its effect on the
	 * resolver's cache base and discards the result.
	 */
	public void setXbrlCacheHome(String fileName, XbrlUrlResolver resolver) {
		if (StringUtils.isEmpty(fileName) || resolver == null) {
			return;
		}

		if (isDynamicXbrlCacheHome()) {
			RecognitionResult result = new RecognitionResult(this.configFileName); // 识别结果
			result.setInputFileName(fileName);
			result.resolver = resolver;

			recognizeWithCache(result); // 识别
		}
	}
	
	/**
	 * Like process(XbrlInstance), but the caller may name the input file, with the base URI used
	 * when xbrlFile is empty, and no xbrl-to-xbrl step runs.
	 */
	public RecognitionResult process(XbrlInstance inst, String xbrlFile) {
		if (inst == null) {
			return null;
		}

		RecognitionResult result = new RecognitionResult(this.configFileName); // 识别结果
		result.setInputFileName(StringUtils.isEmpty(xbrlFile) ? inst.getOwnerDocument().getBaseURI() : xbrlFile);
		result.setInstance(inst); // 输入 XBRL 实例
		result.mergeAttributes(parameters);
		result.validationContext = validationContext;

		recognize(result); // 识别

		return result;
	}
	
	/**
	 * Converts each value by type: strings, decimals, doubles and items map directly, dates become
	 * date moments, null becomes an empty string and anything else its toString. For example, an
	 * Integer 5 becomes the string "5", not a number.
	 */
	public RecognitionResult findConfiguration(Map<String, Object> metaData) {
		RecognitionResult result = new RecognitionResult(this.configFileName); // 识别结果

		if (metaData != null) {
			for (Map.Entry<String, Object> e : metaData.entrySet()) {
				QName key = IQName.get(e.getKey());
				Item value = null;
				Object obj = e.getValue();

				if (obj instanceof String) {
					value = new SingleString((String) obj);
				} else if (obj instanceof BigDecimal) {
					value = new SingleDecimal((BigDecimal) obj);
				} else if (obj instanceof Date) {
					value = new SingleMoment(DateTimeBase.fromDate((Date) obj, 0), XQItemType.DATE);
				} else if (obj instanceof Double) {
					value = new SingleDouble((Double) obj);
				} else if (obj instanceof Item) {
					value = (Item) obj;
				} else {
					value = new SingleString(obj != null ? obj.toString() : "");
				}

				result.getMetaData().put(key, value);
			}
		}

		recognizeWithMetaData(result);

		return result;
	}

	/**
	 * Takes ready-made names and items and copies them into the result's metadata as given.
	 */
	public RecognitionResult findConfigurationWithParams(Map<QName, Item> metaData) {
		RecognitionResult result = new RecognitionResult(this.configFileName); // 识别结果

		if (metaData != null) {
			for (Map.Entry<QName, Item> e : metaData.entrySet()) {
				result.getMetaData().put(e.getKey(), e.getValue());
			}
		}

		recognizeWithMetaData(result);

		return result;
	}

	/**
	 * Metadata names are declared in the session before any variation runs. Matching then proceeds
	 * as in recognize, but always selects by priority and has no fallback.
	 */
	private void recognizeWithMetaData(RecognitionResult result) {
		if (config == null) {
			return;
		}
		
		if (result.getMetaData().size() > 0) {
			XQuerySession session = result.getSession();
			for (Map.Entry<QName, Item> e : result.getMetaData().entrySet()) {
				session.getContext().declareVariable(e.getKey(), XQItemType.ANY);
			}
		}

		for (RecVariation variation : config.getVariations()) {
			if (variation.getData() != null) {
				if (applyVariation(variation, result, null)) {
					if (variation.isMatchBreak()) {
						break;
					}
				}
			}
		}

		result.selectByPriority(this);

		result.reset();
	}
}
