/*
 * Holds evaluated variables by name in a HashMap and resolves dotted names by walking into Maps,
 * Jackson JSON nodes and MemRowSet rows. A step that cannot be followed ends the walk with null.
 */
package net.obsavex.idata;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;

import com.fasterxml.jackson.databind.JsonNode;

import net.obsavex.idata.xml.MemRowSet;

/** The variables that the parameters of an idata document produce, by name. */
public class CpResult extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * 变量值；"a.b" 取变量 a 的成员 b（Map 的键、JSON 对象的字段、结果集当前行或首行的列）
	 * @param name
	 * @return
	 */
	public Object getVariableValue(String name) {
		if (name == null)
			return null;
		Object value = get(name);
		int dot = name.indexOf('.');
		// A key stored with its dots wins over path walking, and a name without a dot is only a
		// plain lookup.
		if (value != null || dot == -1)
			return value;

		value = get(name.substring(0, dot));
		// Example: with settings = {region: north}, "settings.region" has no direct key, so
		// settings is fetched and region gives north. A JSON value node yields its text, while an
		// object or array node is passed on as is.
		for (String field : name.substring(dot + 1).split("\\.")) {
			if (value instanceof Map) {
				value = ((Map<?, ?>) value).get(field);
			} else if (value instanceof JsonNode) {
				JsonNode node = ((JsonNode) value).get(field);
				value = node != null && node.isValueNode() ? node.asText() : node;
			} else if (value instanceof MemRowSet) {
				MemRowSet rowSet = (MemRowSet) value;
				DynaBean row = rowSet.getActiveRow();
				// Columns are read from the active row, or else from the first row; an empty
				// rowset with no active row gives null.
				if (row == null && rowSet.size() > 0)
					row = rowSet.getRows().get(0);
				DynaProperty column = rowSet.getDynaProperty(field);
				value = row == null || column == null ? null : row.get(column.getName());
			} else {
				return null;
			}
		}
		return value;
	}
}
