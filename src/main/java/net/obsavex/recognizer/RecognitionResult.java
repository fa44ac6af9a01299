/*
 * Holds the outcome of matching one input against recognition variations: the registered variation
 * contexts, the chosen variation, merged metadata, output parameters, result files and free-form
 * process results. Contexts are first added with registerVariationContext, which links each one to
 * its parent context if that parent was registered earlier. Then selectByPriority,
 * selectMatchedVariation or selectFirstCandidate picks a context and calls applyVariation. That
 * call merges variables into metaData, overlays BPM-META comment values, collects files and output
 * items along the parent chain, and may run a configured processor. getSession lazily builds an
 * XQuery session rooted at the config file's location, and reset drops contexts and session so
 * they can be rebuilt.
 */
package net.obsavex.recognizer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.core.conformance.Variation;
import net.obsavex.xbrl.core.xff.XffFunctionPlugger;
import net.obsavex.xbrl.core.xfi.XfiFunctionPlugger;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;

import system.qizx.api.EvaluationException;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.api.XdmNodeType;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.BasicStaticContext;
import system.qizx.xquery.dt.SingleString;

/**
 * 识别结果.
 */
public class RecognitionResult {
    private static final Logger logger = Logger.getLogger(RecognitionResult.class);

    /**
     * Filled by collectResults or collectInheritedResults; collectResults only adds while this
     * list is still empty.
     */
    private final List<ResultFile> resultFiles = new ArrayList<ResultFile>();
    /**
     * Variables of the applied context and its ancestors plus BPM-META values; findItem falls back
     * to this map.
     */
    private final Map<QName, Item> metaData = new HashMap<QName, Item>();
    /**
     * Values of the result's parameter references, resolved through the contexts that declare
     * them.
     */
    private final Map<QName, Item> outputData = new HashMap<QName, Item>();
    private XbrlInstance instance;
    private String inputFileName;
    private String inputShortName;
    /**
     * Set to true by applyVariation and never reset here, not even by reset().
     */
    boolean matched;
    private XQuerySession session;
    private String configFile;
    private VariationContext variationContext;
    /**
     * Keyed by variation, so registering a second context for the same variation replaces the
     * first; the selection methods remove entries from this map.
     */
    Map<Variation, VariationContext> variationContexts;
    /**
     * Kept apart from variationContexts and read only by selectFirstCandidate; no parent linking
     * is done for these.
     */
    Map<Variation, VariationContext> candidateContexts;
    private String entityCode;
    private boolean deleted;
    private Workbook excelBook;
    private Map<String, Object> attributes;
    /**
     * After a selection, the variations that share the highest priority among leaf contexts.
     */
    List<RecVariation> matchedVariations;
    private OutputFile outputFile;
    private Map<String, Object> processResults;
    MessageHandlerContext validationContext;
    XbrlUrlResolver resolver;

    /**
     * 获得证券代码.
     * 
     * @return 证券代码字符串.
     */
    public String getEntityCode() {
        // Cached after the first successful scan: walks the instance's direct children, takes each
        // Context's identifier and stops at the first non-empty one; if all are empty the last
        // value read is kept, and a null result makes the next call scan again.
        if (entityCode == null && instance != null) {
            for (XdmNode node = instance.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Context) {
                    entityCode = ((Context) node).getIdentifierValue();
                    if (!StringUtils.isEmpty(entityCode))
                        break;
                }
            }
        }
        return entityCode;
    }

    /**
     * Lazily created, so this never returns null.
     */
    Map<String, Object> getAttributes() {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        return attributes;
    }

    /**
     * Copies entries into this object's own map, with later keys overwriting; a null argument is
     * ignored, and passing the same map instance skips putAll of a map into itself.
     */
    void mergeAttributes(Map<String, Object> attributes) {
        if (attributes != null) {
            if (this.attributes == null) {
                this.attributes = new HashMap<>();
            }

            if(this.attributes != attributes)
                this.attributes.putAll(attributes);
        }
    }

    /**
     * configFile may be a local path or an "http:" URL; getSession uses it as the base location.
     */
    RecognitionResult(String configFile) {
        this.configFile = configFile;
    }

    VariationContext getVariationContext() {
        return variationContext;
    }

    /**
     * The value must not be null because it is dereferenced; the parent link is looked up again
     * here, so a parent registered after this context is still found.
     */
    void setVariationContext(VariationContext value) {
        variationContext = value;
        if (variationContext.parentVariation != null && variationContexts != null) {
            variationContext.parentContext = variationContexts.get(variationContext.parentVariation);
        }
    }

    /**
     * 查找并返回参数值.
     * 
     * @param name 参数名称
     * @return 参数或表达式的值，未找到时返回空.
     */
    Item findItem(QName name) {
        // With no current context nothing is resolved, not even from metaData; otherwise the
        // context's own lookup wins over metaData.
        if (variationContext == null)
            return null;

        Item item = variationContext.lookupItem(name);
        if (item == null) {
            item = metaData.get(name);
        }
        return item;
    }

    XQuerySession getSession() {
        if (session == null) {
            URL home = null;
            // 优先使用配置文件所在位置
            if (!StringUtils.isEmpty(configFile)) {
                // Only the "http:" prefix goes through URI; any other string is treated as a file
                // path, and a failed conversion leaves home null so the current directory is used.
                if (configFile.startsWith("http:")) {
                    try {
                        home = new URI(configFile).toURL();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    try {
                        home = new File(configFile).toURI().toURL();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (home == null) {
                try {
                    home = new File(".").toURI().toURL();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            // And configure the Processor:
            XQuerySessionManager xqProcessor = new XQuerySessionManager(home);
            // The session is created once and reused until reset() clears it.
            session = xqProcessor.createSession();
            BasicStaticContext sc = session.getContext() instanceof BasicStaticContext ? (BasicStaticContext) session
                    .getContext() : null;
            // The two function pluggers are registered only when the context is a
            // BasicStaticContext; otherwise the session runs without them.
            if (sc != null) {
                sc.getPredefinedModule().registerFunctionPlugger(XfiFunctionPlugger.Plugger);
                sc.getPredefinedModule().registerFunctionPlugger(XffFunctionPlugger.Plugger);
            }
        }

        return session;
    }

    void registerVariationContext(VariationContext value) {
        if (value == null)
            return;

        if (variationContexts == null)
            variationContexts = new HashMap<>();

        // A duplicate variation replaces the earlier context in the map.
        variationContexts.put(value.variation, value);
        if (value.parentVariation != null) {
            // This finds a parent only if it was registered before; otherwise parentContext is
            // overwritten with null.
            value.parentContext = variationContexts.get(value.parentVariation);
        }
    }

    void registerCandidateContext(VariationContext value) {
        if (value == null)
            return;

        if (candidateContexts == null)
            candidateContexts = new HashMap<>();

        // Candidates get no parent link, so applyVariation on one merges only its own variables
        // and results.
        candidateContexts.put(value.variation, value);
    }

    void addNegatedConcept(String conceptName) {
        if (variationContext != null) {
            // Names added here are gathered later by collectNames in selectMatchedVariation; with
            // no current context the call does nothing.
            variationContext.addName(conceptName);
        }
    }

    void reset() {
        // Clears only contexts and session; metaData, outputData, resultFiles, candidateContexts
        // and matched keep their values.
        variationContexts = null;
        session = null;
        variationContext = null;
    }

    public boolean isMatched() {
        return matched;
    }

    void selectFirstCandidate(Recognizer recognizer) {
        if (candidateContexts == null || candidateContexts.size() == 0) {
            return;
        }

        // Takes whatever the HashMap iterator yields first, which follows hash order, not
        // registration order.
        Iterator<VariationContext> iterator = candidateContexts.values().iterator();
        if (iterator.hasNext()) {
            VariationContext vc = iterator.next();
            applyVariation(vc, recognizer);
        }
    }

    /**
     * 根据优先级选择variation.
     * 
     * @param recognizer
     */
    void selectByPriority(Recognizer recognizer) {
        if (variationContexts == null || variationContexts.size() == 0) {
            return;
        }

        // A single context is applied directly, without the parent removal below.
        if (variationContexts.size() == 1) {
            Iterator<VariationContext> iterator = variationContexts.values().iterator();
            if (iterator.hasNext()) {
                VariationContext vc = iterator.next();
                applyVariation(vc, recognizer);
            }
            return;
        }

        // 首先去除parentVC,只保证最下级别
        List<VariationContext> vcList = new ArrayList<>(variationContexts.values());
        // Removes every context that is the parent of another, so only leaves compete; for
        // example, with A the parent of B and C standalone, A is dropped and B and C remain. The
        // removed parents are still reached through parentContext. Iterating a copy avoids
        // modifying the map while iterating it.
        for (VariationContext vc : vcList) {
            if (vc.parentVariation != null) {
                variationContexts.remove(vc.parentVariation);
            }
        }

        // 初始化
        matchedVariations = new ArrayList<>();
        VariationContext vc = null;
        int priority = 0;
        // Keeps the highest priority; with priorities 1, 3, 3 the first 3 met is applied and both
        // 3s end up in matchedVariations. The first context always sets priority, so negative
        // priorities work too.
        for (VariationContext context : variationContexts.values()) {
            if (vc == null) {
                vc = context;
                priority = vc.variation.getPriority();
                matchedVariations.add(vc.variation);
            }
            else if (priority < context.variation.getPriority()) {
                vc = context;
                priority = vc.variation.getPriority();
                matchedVariations.clear();
                matchedVariations.add(vc.variation);
            }
            else if (priority == context.variation.getPriority()) {
                matchedVariations.add(context.variation);
            }
        }

        applyVariation(vc, recognizer);
    }

    /**
     * 收集所有匹配的条件.
     * 
     * @param recognizer
     *            识别器对象.
     */
    void selectMatchedVariation(Recognizer recognizer) {
        // Reset even when nothing is registered, so callers get an empty list rather than a stale
        // one.
        matchedVariations = new ArrayList<>();
        if (variationContexts == null || variationContexts.size() == 0) {
            return;
        }

        // 首先去除parentVC,只保证最下级别
        List<VariationContext> vcList = new ArrayList<>(variationContexts.values());
        for (VariationContext vc : vcList) {
            if (vc.parentVariation != null) {
                variationContexts.remove(vc.parentVariation);
            }
        }

        List<VariationContext> contexts = new ArrayList<>();
        VariationContext vc = null;
        int priority = 0;
        for (VariationContext context : variationContexts.values()) {
            if (vc == null) {
                vc = context;
                priority = vc.variation.getPriority();
                matchedVariations.add(vc.variation);
                contexts.add(vc);
            }
            else if (priority < context.variation.getPriority()) {
                vc = context;
                priority = vc.variation.getPriority();
                matchedVariations.clear();
                matchedVariations.add(vc.variation);
                contexts.clear();
                contexts.add(vc);
            }
            else if (priority == context.variation.getPriority()) {
                matchedVariations.add(context.variation);
                contexts.add(context);
            }
        }

        Set<String> set = new HashSet<>();
        // Merges the names recorded in every tied context, so a tie still reports all of them.
        for (VariationContext vc2 : contexts) {
            vc2.collectNames(set);
        }

        // 加入指定的否定概念
        if (set.size() > 0 && getAttributes() != null) {            
            Object specifiedConcepts = getAttributes().get(RecognizerConstants.SPECIFIED_NEGATED_CONCEPTS);
            if (specifiedConcepts != null) {
                // 合并
                String[] specifiedConceptNames = StringUtils.split(specifiedConcepts.toString(), '|');
                for (String item : specifiedConceptNames) {
                    set.add(item);
                }
            }
        }
        
        if(set.size() > 0){
            // Stored '|' joined; since the set is a HashSet, the order of names in the string is
            // not defined.
            setProcessResult(RecognizerConstants.RULE_NEGATED_CONCEPTS, StringUtils.join(set, '|'));
        }

        // On a tie nothing is applied and matched is left unchanged; callers read
        // matchedVariations to see the competing variations.
        if (matchedVariations.size() == 1) {
            applyVariation(vc, recognizer);
        }
    }

    public List<RecVariation> getMatchedVariations() {
        return matchedVariations;
    }

    private void collectResults(VariationContext vc) {
        // Acts only while no files are collected yet. In applyVariation the child is tried first
        // and each parent is reached only if the list is still empty, for example when the child's
        // result has no files. Output items of each context processed are added, and only the
        // first output file seen is kept.
        if (resultFiles.size() == 0 && vc.variation.getResult() != null) {
            for (RecFile file : vc.variation.getResult().getFiles()) {
                ResultFile resultFile = new ResultFile();
                resultFile.setFileName(file.getInnerText());
                resultFile.setFullName(file.getViewFile());
                resultFile.setType(file.type);
                resultFiles.add(resultFile);
            }

            // 输出参数
            for (ParameterReference ref : vc.variation.getResult().getItems()) {
                QName name = ref.resolveName();
                if (name != null) {
                    Item item = vc.lookupItem(name);
                    if (item != null)
                        outputData.put(name, item);
                }
            }

            if (outputFile == null) {
                OutputFile[] files = vc.variation.getResult().getOutputFiles();
                if (files != null && files.length > 0) {
                    outputFile = files[0];
                }
            }
        }
    }

    public OutputFile getOutputFile() {
        return outputFile;
    }

    /**
     * Builds the chain root-first. If C has parent B (inherited) and B has parent A (not
     * inherited), the list becomes [A, B, C], and A's own parent is not visited. Each ancestor
     * reached must have a non-null result.
     */
    private void collectInheritedResults(VariationContext vc) {
        // 收集所有parentVariation
        List<VariationContext> list = new ArrayList<>();
        list.add(vc);
        VariationContext vc1 = vc.parentContext;
        while (vc1 != null) {
            list.add(0, vc1);
            if (vc1.variation.getResult().isInherited()) {
                vc1 = vc1.parentContext;
            }
            else {
                vc1 = null;
            }
        }

        // 按级别从父级到子级收集
        for (VariationContext vc2 : list) {
            // Because the list runs root-first, the first output file comes from the most distant
            // ancestor that has one.
            if (outputFile == null) {
                OutputFile[] files = vc2.variation.getResult().getOutputFiles();
                if (files != null && files.length > 0) {
                    outputFile = files[0];
                }
            }

            for (RecFile recFile : vc2.variation.getResult().getFiles()) {
                // 移除被标记移除的文件
                if (!StringUtils.isEmpty(recFile.oldFile)) {
                    for (int i = 0; i < resultFiles.size(); i++) {
                        if (recFile.oldFile.equals(resultFiles.get(i).getFileName())) {
                            resultFiles.remove(i);
                            break;
                        }
                    }
                }

                // 重名的跳过
                boolean found = false;
                // Duplicates are matched on the trimmed name, so a parent's file is never added
                // twice; the collectResults path does not trim.
                String fileName = recFile.getInnerText().trim();
                for (ResultFile resultFile : resultFiles) {
                    if (StringUtils.equals(resultFile.getFileName(), fileName)) {
                        found = true;
                    }
                }

                if (found)
                    continue;

                // 添加一个文件
                ResultFile resultFile = new ResultFile();
                resultFile.setFileName(fileName);
                resultFile.setFullName(recFile.getViewFile());
                resultFile.setType(recFile.type);
                resultFiles.add(resultFile);
            }

            // 输出参数
            for (ParameterReference ref : vc2.variation.getResult().getItems()) {
                QName name = ref.resolveName();
                if (name != null) {
                    // Processed root-first, so a child's item overwrites a parent's item of the
                    // same name.
                    Item item = vc2.lookupItem(name);
                    if (item != null)
                        outputData.put(name, item);
                }
            }
        }
    }

    private void applyVariation(VariationContext variationContext, Recognizer recognizer) {
        matched = true;

        // 聚合自己和parentContext的变量
        if (variationContext.variables != null) {
            // The context's own variables overwrite any existing metaData entries, while ancestor
            // variables below only fill keys still missing, so the nearest definition wins.
            metaData.putAll(variationContext.variables);
        }

        VariationContext vc = variationContext.parentContext;
        while (vc != null) {
            if (vc.variables != null && vc.variables.size() > 0) {
                for (Map.Entry<QName, Item> entry : vc.variables.entrySet()) {
                    if (!metaData.containsKey(entry.getKey())) {
                        metaData.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            vc = vc.parentContext;
        }

        // Runs after the variables are merged so the BPM-META comparison sees them; values from
        // the comments can replace them.
        parseBpmMetaComments();

        // 收集结果
        if (!variationContext.variation.getResult().isInherited()) {
            collectResults(variationContext);
            vc = variationContext.parentContext;
            while (vc != null) {
                collectResults(vc);
                vc = vc.parentContext;
            }
        }
        else {
            collectInheritedResults(variationContext);
        }

        // 处理自定义处理类
        String className = variationContext.variation.getResult().getProcessorClass();
        if (!StringUtils.isEmpty(className)) {
            try {
                @SuppressWarnings("rawtypes")
                Class cls = Class.forName(className);
                if (cls != null) {
                    Object obj = cls.newInstance();
                    if (obj instanceof IRecognizeProcessor) {
                        IRecognizeProcessor processor = (IRecognizeProcessor) obj;
                        processor.process(this, recognizer);
                    }
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private void parseBpmMetaComments() {
        if (getInstance() == null)
            return;

        XbrlDocument doc = getInstance().getOwnerDocument();

        // Only top-level nodes of the owner document are scanned, so comments nested inside
        // elements are not read.
        XdmNode node = doc != null ? doc.getFirstChild() : null;
        while (node != null) {
            if (node.getNodeType() == XdmNodeType.Comment) {
                String text = node.getInnerText();
                if (text != null) {
                    text = text.trim();
                    // BPM-META|test1=value1|test2=value2|test3=value3
                    if (text.startsWith("BPM-META")) {
                        parseBpmMetaParams(text);
                    }
                }
            }

            node = node.getNextSibling();
        }
    }

    private void parseBpmMetaParams(String text) {
        // The leading "BPM-META" token has no '=' and is skipped. StringUtils.split drops empty
        // tokens, so a pair like "a=" or "a=b=c" does not give two parts and is skipped too.
        String[] params = StringUtils.split(text, '|');
        for (String param : params) {
            String[] nameValuePair = StringUtils.split(param, '=');
            if (nameValuePair == null || nameValuePair.length != 2)
                continue;

            String name = nameValuePair[0];
            String value = nameValuePair[1];
            boolean ignore = false;
            boolean dateType = name.endsWith("DATE");
            // Names ending in DATE with an 8-character value are reformatted, for example
            // "12345678" becomes "1234-56-78"; the stored value gets the same treatment only for
            // the comparison.
            if (dateType && value.length() == 8) {
                value = value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6, 8);
            }
            try {
                Item item = this.metaData.get(IQName.get(name));
                if (item != null) {
                    String oldValue = item.getString();
                    if (dateType && oldValue.length() == 8) {
                        oldValue = oldValue.substring(0, 4) + "-" + oldValue.substring(4, 6) + "-" + oldValue.substring(6, 8);
                    }

                    // 替换
                    if (!StringUtils.equals(value, oldValue)) {
                        logger.warn("param " + name + " change value: " + oldValue + " --> " + value);
                    }
                    else {
                        // An equal value keeps the existing item; a different value is logged and
                        // replaced.
                        ignore = true;
                    }
                }
            } catch (Exception ex) {
                logger.error("getBpmData", ex);
            } finally {
                // If reading the old value throws, ignore stays false, so the comment's value is
                // still stored, as a SingleString.
                if (!ignore)
                    metaData.put(IQName.get(name), new SingleString(value));
            }
        }
    }

    public List<ResultFile> getResultFiles() {
        // Returns the live list; callers changing it change this result.
        return resultFiles;
    }

    public Map<QName, Item> getMetaData() {
        return metaData;
    }

    public Map<QName, Item> getOutputData() {
        return outputData;
    }

    public void setProcessResult(String name, Object value) {
        // Empty names and null values are ignored, so an entry cannot be cleared by setting null.
        if (StringUtils.isEmpty(name) || value == null)
            return;

        if (processResults == null) {
            processResults = new HashMap<>();
        }

        processResults.put(name, value);
    }

    public Object getProcessResult(String name) {
        if (StringUtils.isEmpty(name))
            return null;

        // Creates the map as a side effect, even on a plain read.
        if (processResults == null) {
            processResults = new HashMap<>();
        }

        return processResults.get(name);
    }

    public String getProcessResultAsString(String name) {
        if (StringUtils.isEmpty(name))
            return null;

        if (processResults == null) {
            processResults = new HashMap<>();
        }

        Object obj = processResults.get(name);
        return obj != null ? obj.toString() : null;
    }

    public Map<String, Object> getProcessResults() {
        // Returns the live map, so callers can add or remove entries directly.
        if (processResults == null) {
            processResults = new HashMap<>();
        }

        return processResults;
    }

    public String getInputFileName() {
        return inputFileName;
    }

    public String getInputShortName() {
        return inputShortName;
    }

    public void setInputFileName(String inputFileName) {
        // Prefers the last '/', falling back to '\\' only when no '/' exists; "a/b\\c.xml" yields
        // "b\\c.xml" and "dir\\f.xbrl" yields "f.xbrl". A null or empty name leaves the short name
        // null.
        inputShortName = null;
        this.inputFileName = inputFileName;
        if (!StringUtils.isEmpty(inputFileName)) {
            int pos = inputFileName.lastIndexOf("/");
            if (pos == -1)
                pos = inputFileName.lastIndexOf("\\");

            if (pos == -1) {
                inputShortName = inputFileName;
            }
            else {
                inputShortName = inputFileName.substring(pos + 1);
            }
        }
    }

    public XbrlInstance getInstance() {
        return instance;
    }

    public void setInstance(XbrlInstance instance) {
        this.instance = instance;
    }

    public Workbook getExcelBook() {
        return excelBook;
    }

    public void setExcelBook(Workbook excelBook) {
        this.excelBook = excelBook;
    }

    public String getMetaData(String name) {
        if (metaData == null)
            return null;

        // Returns null when the name gives no key, the entry is missing or reading it throws
        // EvaluationException.
        IQName key = IQName.get(name);
        if (key == null)
            return null;

        // 查找元数据
        Item item = metaData.get(key);
        if (item != null) {
            try {
                if (item instanceof ItemSequence) {
                    // Only the first item of a sequence is read, and its first and last characters
                    // are dropped when it has at least two, so a 5-character string yields its
                    // middle 3.
                    String itemValue = ((ItemSequence) item).toString(0);
                    if (itemValue.length() >= 2)
                        itemValue = itemValue.substring(1, itemValue.length() - 1);
                    return itemValue;
                }
                else {
                    return item.getString();
                }
            } catch (EvaluationException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * 标记是否被删除.
     * 
     * @param deleted
     *            删除标记.
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
