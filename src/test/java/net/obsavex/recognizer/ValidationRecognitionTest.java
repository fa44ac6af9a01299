/*
 * Runs the Recognizer on XBRL instances whose rules depend on formula validation. One test checks
 * which variations are chosen by validation variables. Another checks that concepts are negated
 * when an assertion fails or when a parameter names them. A third checks the messages given for an
 * undeclared concept and an unknown context. Fact values are read back from the processed instance
 * by local name.
 */
package net.obsavex.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlMessage;

/** Jobs C4 and C5: validation variables and negated concepts from formula assertion results. */
public class ValidationRecognitionTest {
    /**
     * The trailing slash lets rule and instance names be joined with plus.
     */
    static final String DIR = new File("src/test/resources/xbrl").getAbsolutePath() + "/";

    @Test
    public void validationVariablesChooseVariations() {
        RecognitionResult result = new Recognizer(DIR + "valid-rule.xml").process(DIR + "v.xml");
        assertTrue(result.isMatched());
        Set<String> ids = new HashSet<String>();
        for (RecVariation v : result.getMatchedVariations()) {
            ids.add(v.getId());
        }
        // traced run via formulaURI: one ok, one error; load-time run: only the failure, with its message
        assertEquals(new HashSet<String>(Arrays.asList("traced", "loadtime")), ids);
    }

    @Test
    public void failedAssertionNegatesItsConcepts() {
        RecognitionResult result = new Recognizer(DIR + "neg-rule.xml").process(DIR + "v.xml");
        // Cost's assertion failed, so its value 40 is negated. Revenue has no failed assertion and
        // keeps 100.
        assertEquals("-40", value(result, "Cost"));
        assertEquals("100", value(result, "Revenue"));
        assertEquals("ex:Cost", result.getProcessResult("RULE_NEGATED_CONCEPTS"));

        // explicit: the failing assertion is not listed; the specified concept is negated without a formula
        Recognizer rec = new Recognizer(DIR + "neg-explicit-rule.xml");
        // Names the concept to negate directly, without a failing assertion, so Revenue becomes
        // -100 and Cost stays 40.
        rec.addParameter("SPECIFIED_NEGATED_CONCEPTS", "ex:Revenue");
        result = rec.process(DIR + "v.xml");
        assertEquals("40", value(result, "Cost"));
        assertEquals("-100", value(result, "Revenue"));
        assertEquals("ex:Revenue", result.getProcessResult("RULE_NEGATED_CONCEPTS"));
    }

    @Test
    public void undeclaredConceptAndContextAreReported() {
        RecognitionResult result = new Recognizer(DIR + "valid-rule.xml").process(DIR + "bad.xml");
        StringBuilder text = new StringBuilder();
        // Reads the messages field directly, which this test can do because it is in the same
        // package as RecognitionResult.
        for (XbrlMessage m : result.validationContext.messages) {
            text.append(m.getLevel()).append(' ').append(m.getMessage()).append('\n');
        }
        assertTrue(text.toString(), text.toString().contains("Error fact ex:Unknown: its concept is not in the DTS"));
        assertTrue(text.toString(), text.toString().contains("Error fact ex:Unknown: no context nowhere"));
    }

    private static String value(RecognitionResult result, String local) {
        // getAllFacts(false) gives lists of facts; only the first fact of each list is checked.
        // The method returns null when no fact has that local name.
        for (List<Fact> facts : result.getInstance().getAllFacts(false).values()) {
            if (facts.get(0).getLocalName().equals(local)) {
                return facts.get(0).getInnerText();
            }
        }
        return null;
    }
}
