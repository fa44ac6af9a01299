// Stand-in for the maker's ConnectionPool: hands out JDBC connections by data source name.
package system.data.gc;

import java.sql.Connection;

public interface ConnectionPool {

    /** A connection to the named data source ("" for the default one), or null when there is none. */
    Connection getConnection(String dataSourceName);
}
