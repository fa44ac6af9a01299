/*
 * Runs Recognizer.process with a rule file and two parameters, one that selects the CFAE
 * conversion and one that names its output folder. The written instance is then parsed with a
 * namespace-aware DOM and checked with XPath, alongside the process results the recognizer
 * reports. One case uses the fixture as it is. A second swaps its scale text for one the converter
 * does not know. A third moves the internal schema to another namespace and adds a second
 * schemaRef.
 */
package net.obsavex.idata.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import net.obsavex.recognizer.RecognitionResult;
import net.obsavex.recognizer.Recognizer;

/** Job C6: the CFAE conversion run by Recognizer.process with XBRL2XBRL_ACTION = CFAE. */
public class XbrlInstanceConverterTest {
    /**
     * The path is resolved against the working directory, so the tests expect to run from the
     * project root; the trailing slash lets file names be appended directly.
     */
    static final String DIR = new File("src/test/resources/xbrl").getAbsolutePath() + "/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private XPath xpath;
    private Document saved;

    /**
     * Each call writes into a fresh temporary folder, where the output keeps the input file's
     * name. The call also sets saved and xpath, so eval is valid only after convert.
     */
    private RecognitionResult convert(String file) throws Exception {
        File out = tmp.newFolder();
        Recognizer rec = new Recognizer(DIR + "cfae-rule.xml");
        rec.addParameter("XBRL2XBRL_ACTION", "CFAE");
        rec.addParameter("CFAE", out.getPath());
        RecognitionResult result = rec.process(file);
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        saved = f.newDocumentBuilder().parse(new File(out, new File(file).getName()));
        xpath = XPathFactory.newInstance().newXPath();
        // Fixed prefix map for the assertions: ex, x and link get their namespaces, and any other
        // prefix, xlink included, gets the XLink namespace. The reverse lookups return null.
        xpath.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String p) {
                return "ex".equals(p) ? "http://example.com/ex" : "x".equals(p) ? "http://www.xbrl.org/2003/instance"
                        : "link".equals(p) ? "http://www.xbrl.org/2003/linkbase" : "http://www.w3.org/1999/xlink";
            }

            public String getPrefix(String uri) {
                return null;
            }

            public Iterator<String> getPrefixes(String uri) {
                return null;
            }
        });
        return result;
    }

    private String eval(String expr) throws Exception {
        return xpath.evaluate(expr, saved);
    }

    @Test
    public void cfaeWritesScaledCleanedInstance() throws Exception {
        RecognitionResult result = convert(DIR + "cfae.xml");
        assertEquals(2, result.getProcessResult("OBSAVEX_FACT_COUNT")); // internal tuples, one of them indented
        assertEquals("OK", result.getProcessResult("TARGET_XBRL_VALIDATE_MESSAGE"));
        // Exactly one year-start conflict is reported, in the form name(date) = value != other
        // value, with a trailing newline.
        assertEquals(1, result.getProcessResult("DATA_PERIOD_0101_CONFLICT_COUNT"));
        assertEquals("ex:Debt(2023-01-01) = 300000 != 200000\n",
                result.getProcessResult("DATA_PERIOD_0101_CONFLICT_MSG"));

        // Scaling example: unscaled, Revenue reads 1234.5 with decimals 0, as the next test shows.
        // Here it is multiplied by 10000 to 12345000.0 and decimals drops by 4 to -4. Staff keeps
        // 88 and decimals 0, so not every fact is scaled.
        assertEquals("12345000.0|-4", eval("concat(//ex:Revenue, '|', //ex:Revenue/@decimals)"));
        assertEquals("88|0", eval("concat(//ex:Staff, '|', //ex:Staff/@decimals)"));
        // year-start twins: one fact per year-end (equal twin before, differing twin after), empty one dropped
        assertEquals("1|i1231|502500.00|-2", eval("concat(count(//ex:Cash), '|', //ex:Cash/@contextRef, '|', //ex:Cash, '|', //ex:Cash/@decimals)"));
        assertEquals("1|i1231|300000", eval("concat(count(//ex:Debt), '|', //ex:Debt/@contextRef, '|', //ex:Debt)"));
        // Stock facts are gone, and no element in the internal namespace is left in the output.
        assertEquals("0|0", eval("concat(count(//ex:Stock), '|', count(//*[namespace-uri() = 'http://example.com/obsavex']))"));
        // labelName moved into a footnote linked to the fact
        assertEquals("0.25|f1|0", eval("concat(//ex:Ratio, '|', //ex:Ratio/@id, '|', count(//ex:Ratio/@*[local-name() = 'labelName']))"));
        assertEquals("毛利率|#f1", eval("concat(//link:footnoteLink/link:footnote, '|', //link:footnoteLink/link:loc/@xlink:href)"));
        // The schemaRef href stays relative, as in the input.
        assertEquals("ex.xsd", eval("//link:schemaRef/@xlink:href"));
        assertEquals("http://www.aqsiq.gov.cn/", eval("//x:identifier[1]/@scheme"));
    }

    @Test
    public void unknownScaleTextScalesNothing() throws Exception {
        String text = new String(Files.readAllBytes(new File(DIR + "cfae.xml").toPath()), StandardCharsets.UTF_8);
        // The fixture is copied to a temporary folder, so its relative ex.xsd reference is
        // replaced with an absolute file URI to keep the schema resolvable. The scale text is
        // swapped for one the converter does not recognise.
        text = text.replace("万元", "万万").replace("\"ex.xsd\"", "\"" + new File(DIR + "ex.xsd").toURI() + "\"");
        File in = new File(tmp.newFolder(), "scale.xml");
        Files.write(in.toPath(), text.getBytes(StandardCharsets.UTF_8));
        RecognitionResult result = convert(in.getPath());
        // The unknown unit is reported under a process result whose key is the error label itself.
        assertEquals("单位：obsavex:DuLiangHeng = 万万", result.getProcessResult("单位错误："));
        assertEquals("1234.5|0", eval("concat(//ex:Revenue, '|', //ex:Revenue/@decimals)"));
        // Cash stays at 50.25, against 502500.00 when scaled.
        assertTrue(eval("//ex:Cash").equals("50.25"));
    }

    @Test
    public void nafmiiInternalNamespaceIsPreferred() throws Exception {
        // The internal schema is copied under this namespace. The conversion is expected to still
        // count its two facts and to drop every element in it.
        String nafmii = "http://xbrl.nafmii.org.cn/taxonomy/2016-12-31/cas/nafmii/obsavex";
        File dir = tmp.newFolder();
        String xsd = new String(Files.readAllBytes(new File(DIR + "obsavex.xsd").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(dir, "nafmii.xsd").toPath(),
                xsd.replace("http://example.com/obsavex", nafmii).getBytes(StandardCharsets.UTF_8));
        // the nafmii schema first, then ex.xsd, which imports another schema whose namespace holds "obsavex"
        String text = new String(Files.readAllBytes(new File(DIR + "cfae.xml").toPath()), StandardCharsets.UTF_8);
        // The instance now refers to the renamed schema copy through a relative href in the same
        // folder, followed by a second schemaRef to ex.xsd through an absolute URI.
        text = text.replace("\"http://example.com/obsavex\"", "\"" + nafmii + "\"").replace("\"ex.xsd\"/>",
                "\"nafmii.xsd\"/><link:schemaRef xlink:type=\"simple\" xlink:href=\"" + new File(DIR + "ex.xsd").toURI() + "\"/>");
        File in = new File(dir, "nafmii.xml");
        Files.write(in.toPath(), text.getBytes(StandardCharsets.UTF_8));
        RecognitionResult result = convert(in.getPath());
        assertEquals(2, result.getProcessResult("OBSAVEX_FACT_COUNT"));
        assertEquals("0", eval("count(//*[namespace-uri() = '" + nafmii + "'])"));
    }
}
