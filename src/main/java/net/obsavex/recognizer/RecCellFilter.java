/*
 * Element that sets a boolean XQuery variable, named by its name attribute, to whether any cell in
 * the named sheet has text exactly equal to one of the ';'-separated values in cellValue. eval
 * stores the SingleBoolean in the variation context's variable map under that name. It also
 * declares the variable as an optional boolean in the session context, so later expressions can
 * refer to it.
 */
package net.obsavex.recognizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.obsavex.recognizer.excel.RangeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import system.qizx.xdm.IQName;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.SingleBoolean;

/**
 * 相当于变量赋值，变量是否为true
 * 此处可作为报文判断的依据
 */
public class RecCellFilter extends AssertionIdCollectingElement {

	@Override
	protected void setAttribute(String ns, String p, String l, String v) {
		if ("name".equals(l)) {
			this.name = v;
		} 
		else if ("sheetName".equals(l)) {
			sheetName = v;
		} else if ("cellValue".equals(l)) {
			this.cellValue = v;
		}
	}

	/**
	 * Scans every row and cell up to the sheet's last indices and returns on the first exact text
	 * match. Empty entries between separators are dropped by StringUtils.split.
	 */
	private boolean matchesCellValue(Workbook book) {
		List<String> names = new ArrayList<String>();
		String[] ss = StringUtils.split(cellValue, ';');
		for (String s : ss)
			names.add(s);
		if (names.size() == 0)
			return false;

		Sheet sheet = book.getSheet(sheetName);
		if (sheet == null)
			return false;

		int rowEnd = sheet.getLastRowNum(), colEnd;
		Row row;
		Cell cell;
		// Rows and cells that are absent come back null and are skipped.
		for (int r = 0; r <= rowEnd; ++r) {
			row = sheet.getRow(r);
			if (row == null)
				continue;
			colEnd = row.getLastCellNum();
			for (int c = 0; c <= colEnd; ++c) {
				cell = row.getCell(c);
				if (cell == null)
					continue;
				String s = RangeUtils.getText(cell);
				if (s == null)
					continue;
				if (names.contains(s))
					return true;
			}
		}
		return false;
	}

	public void eval(RecognitionResult context) {
		Workbook book = context.getExcelBook();
		// Without a workbook, or with an empty cellValue, the variable is neither set nor
		// declared.
		if (book == null)
			return;
		if (!StringUtils.isEmpty(cellValue)) {
			boolean matched = matchesCellValue(book);
			Map map = context.getVariationContext().variables;
			IQName qn = IQName.get(name);
			map.put(qn, new SingleBoolean(matched));
			context.getSession().getContext().declareVariable(qn, XQItemType.BOOLEAN.opt);
		}
	}

	private String name;
	private String sheetName;
	private String cellValue;
}
