/*
 * Reads Apache POI spreadsheet cells as strings. getText and getDate turn one cell into text, with
 * numbers passed through formatNumber or the shared yyyy-MM-dd formatter. getCellByAddr and
 * getCellByAddrs look cells up by A1-style address, the latter joining getText over a whole block,
 * while getCellName turns a cell back into its address.
 */
package net.obsavex.recognizer.excel;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;

public class RangeUtils {
	/**
	 * Renders a double without an exponent and with at most six decimals, trailing zeros dropped:
	 * 1.0 gives "1", 0.1234567 rounds to "0.123457", and 1.5E-7 is expanded, rounded to "0.000000"
	 * and trimmed to "0".
	 */
	private static String formatNumber(double value) {
		if(Double.isInfinite(value) || Double.isNaN(value))
			return "";
		String text = Double.toString(value);
		if (text.contains("e") || text.contains("E")) {
			BigDecimal bd = new BigDecimal(value);
			text = bd.toPlainString();
		}

		int idx = text.indexOf('.');
		if (idx == -1) {
			return text;
		}
		// The count includes the dot, so rounding starts at five fractional digits: 1.2345 is
		// returned as is, while 1.23456 is rounded to "1.234560" and trimmed back to "1.23456".
		int decimalPlaces = text.length() - idx;
		if (decimalPlaces > 5 || text.endsWith(".0")) {
			text = new BigDecimal(text).setScale(6, RoundingMode.HALF_UP)
					.toPlainString();
			if (text.charAt(text.length() - 1) == '0') {
				StringBuilder builder = new StringBuilder(text);
				for (int i = text.length() - 1; i > -1; i--) {
					switch (builder.charAt(i)) {
					case '.':
						builder.deleteCharAt(i);
						return builder.toString();
					case '0':
						builder.deleteCharAt(i);
						break;
					default:
						return builder.toString();
					}
				}
				return builder.toString();
			}
		}
		return text;
	}

	private final static FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd");
	
	public static String getDate(Cell cell) {
		if (cell == null)
			return "";

		switch (cell.getCellType()) {
		// Numeric values are read as Excel serial dates; zero is treated as no date and gives an
		// empty string.
		case Cell.CELL_TYPE_NUMERIC:
			double numeric = cell.getNumericCellValue();
			if(numeric != 0)
				return dateFormat.format(DateUtil.getJavaDate(numeric));
			else return "";

		case Cell.CELL_TYPE_FORMULA:
			switch (cell.getCachedFormulaResultType()) {
			case Cell.CELL_TYPE_NUMERIC:
				numeric = cell.getNumericCellValue();
				if(numeric != 0)
					return dateFormat.format(DateUtil.getJavaDate(numeric));
				else return "";				
			case Cell.CELL_TYPE_STRING:
				return cell.getStringCellValue();
			case Cell.CELL_TYPE_BOOLEAN:
				return Boolean.toString(cell.getBooleanCellValue());
			case Cell.CELL_TYPE_BLANK:
				return "";
			}
			return "";
		case Cell.CELL_TYPE_STRING:
			return cell.getStringCellValue();
		case Cell.CELL_TYPE_BOOLEAN:
			return Boolean.toString(cell.getBooleanCellValue());
		case Cell.CELL_TYPE_ERROR:
			return "";
		}
		// Cell types not handled above, such as blank, fall back to the cell's string value.
		return cell == null ? "" : cell.getStringCellValue();
	}

	public static String getText(Cell cell) {
		if (cell == null)
			return "";
		switch (cell.getCellType()) {
		case Cell.CELL_TYPE_NUMERIC:
			return formatNumber(cell.getNumericCellValue());
		case Cell.CELL_TYPE_FORMULA:
			switch (cell.getCachedFormulaResultType()) {
			case Cell.CELL_TYPE_NUMERIC:
				return formatNumber(cell.getNumericCellValue());
			case Cell.CELL_TYPE_STRING:
				return cell.getStringCellValue();
			case Cell.CELL_TYPE_BOOLEAN:
				return Boolean.toString(cell.getBooleanCellValue());
			case Cell.CELL_TYPE_BLANK:
				return "";
			}
			return "";
		case Cell.CELL_TYPE_STRING:
			return cell.getStringCellValue();
		case Cell.CELL_TYPE_BOOLEAN:
			return Boolean.toString(cell.getBooleanCellValue());
		case Cell.CELL_TYPE_ERROR:
			return "";
		}
		return cell == null ? "" : cell.getStringCellValue();
	}

	public static String getCellName(Cell cell) {
		if (cell == null)
			return "";
		// Zero-based indices become an A1-style name, e.g. column 27 and row 4 give AB5.
		return new StringBuilder(CellReference.convertNumToColString(cell
				.getColumnIndex())).append(cell.getRowIndex() + 1).toString();
	}

	public static Cell getCellByAddr(Sheet sheet, String address) {
		CellReference ref = new CellReference(address);
		Row row = sheet.getRow(ref.getRow());
		if (row == null)
			return null;
		return row.getCell(ref.getCol());
	}

	/**
	 * Concatenates getText of every existing cell from begin to end, row by row and left to right,
	 * with no separator. Missing rows or cells are skipped, and a begin below or right of end
	 * yields an empty string. For example, A1 "x", B1 2.0 and an empty row 2 over A1:B2 give "x2".
	 */
	public static String getCellByAddrs(Sheet sheet, String begin, String end) {
		CellReference ref = new CellReference(begin);
		int rowFrom = ref.getRow();
		int colFrom = ref.getCol();
		ref = new CellReference(end);
		int rowTo = ref.getRow();
		int colTo = ref.getCol();
		String result = "";
		for (int i = rowFrom; i <= rowTo; i++) {
			Row row = sheet.getRow(i);
			if (row == null)
				continue;
			for (int c = colFrom; c <= colTo; c++) {
				Cell cell = row.getCell(c);
				if (cell == null)
					continue;
				result += getText(cell);
			}
		}
		return result;
	}
}
