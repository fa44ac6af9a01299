/*
 * Tests the Recognizer on rule files under the test resources and on rules given as inline
 * streams. The cases cover matching instance files by naming rule, metadata from the name and from
 * comments, inherited result files, a Probe processor the rules call on a match, and withdrawn
 * reports. Further cases cover choosing a configuration from a metadata map, rejecting rule files
 * that are missing, and setting a per-variation XBRL cache directory on a resolver. Helpers turn
 * results into type:path strings and read the first item of an output sequence.
 */
package net.obsavex.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import system.qizx.api.ItemSequence;
import system.qizx.xdm.IQName;

public class RecognizerTest {
    /**
     * An absolute path, so that path() values compare equal to the file paths the recognizer
     * resolves against its rule file.
     */
    static final File DIR = new File("src/test/resources/recognizer").getAbsoluteFile();

    /** Called on a match through the rule's processorClass (job C8). */
    public static class Probe implements IRecognizeProcessor {
        /**
         * The Recognizer creates Probe itself, so the test reads the result through this static
         * field and resets it before each run.
         */
        static RecognitionResult seen;

        public void process(RecognitionResult result, Recognizer recognizer) {
            seen = result;
        }

        public void close() {
        }
    }

    static String path(String name) {
        return new File(DIR, name).getPath();
    }

    static List<String> files(RecognitionResult r) {
        List<String> list = new ArrayList<>();
        for (ResultFile f : r.getResultFiles())
            list.add(f.getType() + ":" + f.getFullName());
        return list;
    }

    static String output(RecognitionResult r, String name) throws Exception {
        ItemSequence seq = (ItemSequence) r.getOutputData().get(IQName.get(name));
        // Fails the test when the output sequence is empty instead of reading from nothing.
        assertTrue(seq.moveToNextItem());
        return seq.getCurrentItem().getString();
    }

    @Test
    public void recognizesInstanceFile() throws Exception {
        Probe.seen = null;
        Recognizer recognizer = new Recognizer(path("rules.xml"));
        // The name carries stock 600000, type 1001, date 20231231 and version 1. REPORT_VERSION
        // comes out as 2 because a comment in the file overrides it.
        RecognitionResult r = recognizer.process(path("600000_1001_20231231_1.xml"));

        assertTrue(r.isMatched());
        assertEquals(1, r.getMatchedVariations().size());
        assertEquals("annual-sse", r.getMatchedVariations().get(0).getId());
        // inherited result: the parent's file first, then the nested one's, resolved against the rule file
        assertEquals(List.of("pdf:" + path("out/annual.pdf"), "xls:" + path("out/sse.xls")), files(r));
        assertEquals("600000", r.getMetaData("STOCK_CODE"));
        assertEquals("1001", r.getMetaData("REPORT_TYPE"));
        assertEquals("SSE", r.getMetaData("ORG")); // BPM-META comment adds
        assertEquals("2", r.getMetaData("REPORT_VERSION")); // and overrides
        assertEquals("2023-12-31", output(r, "END_DATE")); // 8-digit date turned into xs:date
        assertEquals("Pudong Bank", output(r, "COMPANY")); // parameterRef unset: the value expression
        assertEquals("600000", r.getEntityCode());
        assertEquals("revenue over limit", r.getProcessResultAsString("OUT_MESSAGE"));
        assertSame(r, Probe.seen);
        assertFalse(r.isDeleted());

        // Counts every variation in rules.xml, not only the matched ones.
        assertEquals(4, recognizer.getVariations().size());
    }

    @Test
    public void notMatchedAndDeleted() throws Exception {
        Recognizer recognizer = new Recognizer(path("rules.xml"));
        XbrlLoader loader = new XbrlLoader();
        loader.load(path("600000_1001_20231231_1.xml"));
        XbrlInstance inst = XbrlHelper.getXbrlInstance(loader.getDocument(path("600000_1001_20231231_1.xml")));
        // Dashes in place of underscores fit no naming rule, so nothing matches and there are no
        // result files.
        RecognitionResult r = recognizer.process(inst, "600000-1001-20231231.xml");
        assertFalse(r.isMatched());
        assertTrue(r.getResultFiles().isEmpty());

        // another report type: only the variation that reads the company name applies, its XPath based at the
        // rule file also when the rule file is served from the cache
        r = new Recognizer(path("rules.xml")).process(inst, "600000_1004_20231231_1.xml");
        assertEquals(List.of("pdf:" + path("out/any.pdf")), files(r));

        // a delimiter given after the naming rule still splits the name
        String rule = "<recognizer><variation id='d'><data>"
                + "<inputFile namingRule='{CODE}-{TYPE}.xml' delimiter='-'/></data></variation></recognizer>";
        r = new Recognizer("dash-rule.xml", new ByteArrayInputStream(rule.getBytes(StandardCharsets.UTF_8)))
                .process(inst, "600000-annual_report.xml");
        assertTrue(r.isMatched());
        // The name is split at dashes only, so the underscore stays in the TYPE value.
        assertEquals("annual_report", r.getMetaData("TYPE"));

        // a withdrawn report holding only a comment: matched through the variation whose report-type filter held
        r = recognizer.process(path("600000_1001_20231231_1.del"));
        assertTrue(r.isDeleted());
        assertTrue(r.isMatched());
        assertEquals("Y", r.getMetaData("_IS_DELETE"));
        assertEquals(List.of("pdf:" + path("out/annual.pdf")), files(r));
    }

    @Test
    public void findsConfigurationFromMetaData() {
        Recognizer recognizer = new Recognizer(path("meta.xml"));
        Map<String, Object> meta = new HashMap<>();
        meta.put("REPORT_TYPE", "1002");
        meta.put("AMOUNT", new BigDecimal("20"));
        meta.put("PERIOD_END", java.util.Date.from(java.time.Instant.parse("2024-05-31T00:00:00Z")));
        // Matches on a metadata map alone, with no input file. Types are mixed: string, BigDecimal
        // and Date.
        RecognitionResult r = recognizer.findConfiguration(meta);
        assertTrue(r.isMatched());
        assertEquals(List.of("null:" + path("half.pdf")), files(r)); // matchBreak: "any" is not tried

        meta.put("AMOUNT", new BigDecimal("5"));
        // With AMOUNT at 5 the first variation does not hold, so the match break is not reached
        // and any is used.
        assertEquals(List.of("null:" + path("any.pdf")), files(recognizer.findConfiguration(meta)));
    }

    @Test
    public void rejectsMissingRuleFile() {
        // Both an empty name and a path that does not exist must throw IllegalArgumentException.
        for (String name : new String[] { "", path("missing.xml") }) {
            try {
                new Recognizer(name);
                fail(name);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void setsCacheHomeOfMatchingVariation() throws Exception {
        File a = Files.createTempDirectory("cacheA").toFile(), b = Files.createTempDirectory("cacheB").toFile();
        String rule = "<recognizer><variation id='a'><data><inputFile namingRule='{CODE}_1001.xml'/>"
                + "<parameter name='XBRL_CACHE_HOME' value='" + a + "'/></data></variation>"
                + "<variation id='b'><data><inputFile namingRule='{CODE}_1002.xml'/>"
                + "<parameter name='XBRL_CACHE_HOME' value='" + b + "'/></data></variation></recognizer>";
        Recognizer recognizer = new Recognizer("cache-rule.xml",
                new ByteArrayInputStream(rule.getBytes(StandardCharsets.UTF_8)));
        assertTrue(recognizer.isDynamicXbrlCacheHome());
        XbrlUrlResolver resolver = new XbrlUrlResolver();
        // The file name picks the variation (1002 gives b), and that variation's XBRL_CACHE_HOME
        // becomes the resolver's cache base. The second call switches it back to a.
        recognizer.setXbrlCacheHome("600000_1002.xml", resolver);
        assertEquals(b.getPath(), resolver.getCacheBase());
        recognizer.setXbrlCacheHome("600000_1001.xml", resolver);
        assertEquals(a.getPath(), resolver.getCacheBase());

        // meta.xml sets no XBRL_CACHE_HOME in any variation.
        assertFalse(new Recognizer(path("meta.xml")).isDynamicXbrlCacheHome());
        // Both directories are still empty, so delete can remove them.
        a.delete();
        b.delete();
    }
}
