/*
 * A JDBC connection definition read from the name, driverClassName, url, username and password
 * attributes. compile loads the driver class, so a wrong class name fails while compiling, with
 * ClassNotFoundException. createConnection opens a new connection through DriverManager on each
 * call. The caller owns that connection.
 */
package net.obsavex.idata.xml;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmDocument;

/**
 * 数据源项目  dataSource
 *
 */
public class XmtDataSource extends XmtElement {
	private static final long serialVersionUID = 1L;

	public XmtDataSource(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
	
	/**
	 * A missing or empty name becomes "default".
	 */
	public String getDataSourceName() {
		String s = this.getAttributeValue("name");
		return StringUtils.isEmpty(s) ? "default" : s;
	}
	
	public String getDriverClassName(){
		return this.getAttributeValue("driverClassName");
	}

	public String getUrl(){
		return this.getAttributeValue("url");
	}
	
	public String getUserName() {
		return this.getAttributeValue("username");
	}

	public String getPassword() {
		return this.getAttributeValue("password");
	}

	@Override
	void compile(QueryContext ctx) throws ClassNotFoundException {
		Class.forName(this.getDriverClassName());
	}
	
	Connection createConnection() throws ClassNotFoundException, SQLException {
		// The driver is loaded again here, so a connection can be made even if compile has not
		// run.
		Class.forName(getDriverClassName());
		Connection con = DriverManager.getConnection(getUrl(), this.getUserName(), this.getPassword());
		String dbProductName = con.getMetaData().getDatabaseProductName();
		// The product name is upper-cased before the check, so any casing of "Oracle" matches.
		// Those sessions then get a fixed date format for date-to-string conversion.
		if (dbProductName.toUpperCase().contains("ORACLE")) {
			Statement st = con.createStatement();
			try{
				st.executeQuery("alter session set nls_date_format = 'yyyy-mm-dd hh24:mi:ss'");
			}finally{
				st.close();
			}
		}
		return con;
	}
}
