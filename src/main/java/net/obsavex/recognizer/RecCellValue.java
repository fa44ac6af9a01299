/*
 * Element that binds an XQuery string variable, named by its name attribute, to the text at
 * cellAddr in the sheet sheetName of the recognition's workbook. The value is put into the
 * variation context's variables and declared as an optional string in the session context. A
 * missing sheet or cell yields "" rather than leaving the variable unset.
 */
package net.obsavex.recognizer;

import java.util.Map;

import net.obsavex.recognizer.excel.RangeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import system.qizx.xdm.IQName;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.SingleString;

/**
 * 相当于变量赋值，变量值为指定单元格的文本
 * 此处可作为报文判断的依据
 */
public class RecCellValue extends AssertionIdCollectingElement {

	@Override
	protected void setAttribute(String ns, String p, String l, String v) {
		if ("name".equals(l)) {
			this.name = v;
		} 
		else if ("sheetName".equals(l)) {
			sheetName = v;
		} else if ("cellAddr".equals(l)) {
			this.cellAddr = v;
		}
	}

	private String readCellValue(Workbook book) {
		if (StringUtils.isEmpty(cellAddr))
			return "";

		Sheet sheet = book.getSheet(sheetName);
		if (sheet == null)
			return "";

		// An address such as "A1:B2" is read through getCellByAddrs(sheet, "A1", "B2"). "A1:"
		// splits to one part and falls through to a single-cell lookup using the whole string.
		if (cellAddr.contains(":")) {
			String[] ss = cellAddr.split(":");
			if (ss.length > 1)
				return RangeUtils.getCellByAddrs(sheet, ss[0], ss[1]);
		}
		Cell cell = RangeUtils.getCellByAddr(sheet,cellAddr);
		if (cell == null)
			return "";
		return RangeUtils.getText(cell);
	}

	public void eval(RecognitionResult context) {
		Workbook book = context.getExcelBook();
		if (book == null)
			return;
		// The variable is only bound when cellAddr is non-empty and a workbook exists.
		if (!StringUtils.isEmpty(cellAddr)) {
			String s = readCellValue(book);
			Map map = context.getVariationContext().variables;
			IQName qn = IQName.get(name);
			map.put(qn, new SingleString(s));
			context.getSession().getContext().declareVariable(qn, XQItemType.STRING.opt);
		}
	}

	private String name;
	private String sheetName;
	private String cellAddr;
}
