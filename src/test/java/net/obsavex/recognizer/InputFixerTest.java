/*
 * Checks InputFixer's static helpers. fixDateValue turns partial or compact date texts into the
 * last day of the period they name, and leaves non-dates unchanged. filterValue cleans a value
 * according to the concept it is given, here concepts loaded from a small XBRL file.
 */
package net.obsavex.recognizer;

import static org.junit.Assert.assertEquals;

import java.io.File;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlLoader;

import org.junit.Test;

public class InputFixerTest {

    @Test
    public void fixesDateTexts() {
        // Year and month only, so the result is the month's last day.
        assertEquals("2023-12-31", InputFixer.fixDateValue("2023年12月"));
        assertEquals("2023-06-30", InputFixer.fixDateValue("2023.6"));
        assertEquals("2023-06-30", InputFixer.fixDateValue("20230630"));
        assertEquals("2023-12-31", InputFixer.fixDateValue("2023年12月31日"));
        // 2024 is a leap year, so February ends on the 29th; the 2023 case below ends on the 28th.
        assertEquals("2024-02-29", InputFixer.fixDateValue("2024/2"));
        assertEquals("2023-02-28", InputFixer.fixDateValue("2023-2"));
        assertEquals("2023-12-31", InputFixer.fixDateValue("2023"));
        assertEquals("2023-11-30", InputFixer.fixDateValue("202311"));
        // Five digits are read as a year followed by a one-digit month.
        assertEquals("2023-05-31", InputFixer.fixDateValue("20235"));
        assertEquals("2023-01-31", InputFixer.fixDateValue("20231"));
        // not a date: left as it was
        assertEquals("2023-13", InputFixer.fixDateValue("2023-13"));
        assertEquals("abc", InputFixer.fixDateValue("abc"));
    }

    @Test
    public void filtersValuesByConceptType() throws Exception {
        XbrlLoader loader = new XbrlLoader();
        loader.load(new File(getClass().getResource("/excel/fixer.xbrl").toURI()).getPath());
        TaxonomySet dts = loader.getActiveDTS();
        // The amount is trimmed, but 12.50 keeps its trailing zero and 12,50 keeps its comma.
        assertEquals("12.50", InputFixer.filterValue(dts.getConcept("f:Amount"), " 12.50 "));
        assertEquals("12,50", InputFixer.filterValue(dts.getConcept("f:Amount"), " 12,50"));
        assertEquals("2023-12-31", InputFixer.filterValue(dts.getConcept("f:EndDate"), " 2023年12月 "));
        assertEquals("2023年", InputFixer.filterValue(dts.getConcept("f:Year"), "2023年"));
        // For a text concept and for a null concept the value is returned as given, spaces
        // included.
        assertEquals(" 2023.6 ", InputFixer.filterValue(dts.getConcept("f:Name"), " 2023.6 "));
        assertEquals(" 2023.6 ", InputFixer.filterValue(null, " 2023.6 "));
    }
}
