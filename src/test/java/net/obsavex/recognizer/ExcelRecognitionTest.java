/*
 * Runs a Recognizer built from an Excel rule file on HSSF workbooks made in memory. Each workbook
 * has a title cell, a row of values and a row of formulas. One test checks the metadata and output
 * values read from cells, including formula results. The other checks that a wrong title, sheet
 * name or file name stops a match, and that a different title selects the income variation.
 */
package net.obsavex.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

import system.qizx.xdm.IQName;

public class ExcelRecognitionTest {

    private static Recognizer recognizer() throws Exception {
        // The rule file is loaded from the test classpath and passed by file path.
        return new Recognizer(new File(ExcelRecognitionTest.class.getResource("/excel/excel-rules.xml").toURI()).getPath());
    }

    /** A sheet with a title, a number, a text and formula cells, their cached values computed as Excel would. */
    private static Workbook book(String sheetName, String title) {
        Workbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet(sheetName);
        sheet.createRow(0).createCell(0).setCellValue(title);
        Row r = sheet.createRow(1);
        r.createCell(0).setCellValue("Cash");
        r.createCell(1).setCellValue(1250.5);
        r.createCell(2).setCellValue("CNY");
        r = sheet.createRow(2);
        r.createCell(0).setCellValue("Total");
        r.createCell(1).setCellFormula("B2*2");
        r.createCell(2).setCellFormula("0.1+0.2");
        // Computes and caches every formula result, so readers of the cells see values: B2*2 is
        // 2501 and 0.1+0.2 is about 0.3.
        wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
        return wb;
    }

    @Test
    public void recognizesWorkbookByCellFilterAndReadsCellValues() throws Exception {
        // The metadata COMPANY value acme comes only from the file name, since no cell holds it.
        RecognitionResult r = recognizer().process("/in/acme_2023.xls", book("Report", "Balance Sheet"));
        assertTrue(r.isMatched());
        assertEquals("balance.xml", r.getResultFiles().get(0).getFileName());
        assertEquals("acme", r.getMetaData("COMPANY"));
        assertEquals("1250.5", r.getMetaData("AMOUNT"));
        assertEquals("2501", r.getMetaData("TOTAL")); // a formula by its cached value, no trailing .0
        assertEquals("Cash1250.5CNYTotal25010.3", r.getMetaData("ROW")); // range A2:C3, row by row
        assertTrue(r.getOutputData().containsKey(IQName.get("OUT_AMOUNT")));
        assertEquals("1250.5", r.getMetaData("OUT_AMOUNT"));
        // 3751.5 is 1250.5 plus the formula result 2501.
        assertEquals("3751.5", r.getMetaData("OUT_SUM"));
    }

    @Test
    public void cellFilterFailsWithoutItsTextOrSheet() throws Exception {
        Recognizer rec = recognizer();
        // Wrong title text, wrong sheet name, then a workbook that would match but under an .xlsx
        // name. Each must fail to match.
        assertFalse(rec.process("acme_2023.xls", book("Report", "Cash Flow")).isMatched());
        assertFalse(rec.process("acme_2023.xls", book("Other", "Balance Sheet")).isMatched());
        assertFalse(rec.process("report.xlsx", book("Report", "Balance Sheet")).isMatched());
        // the higher-priority variation matches once its text is present
        RecognitionResult r = rec.process("acme_2023.xls", book("Report", "Income Statement"));
        assertTrue(r.isMatched());
        assertEquals("income.xml", r.getResultFiles().get(0).getFileName());
    }
}
