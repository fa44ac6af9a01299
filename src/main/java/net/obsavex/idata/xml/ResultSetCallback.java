/*
 * Callback that receives a JDBC ResultSet and may throw any exception.
 */
package net.obsavex.idata.xml;

import java.sql.ResultSet;

interface ResultSetCallback {
	void handle(ResultSet rs) throws Exception;
}
