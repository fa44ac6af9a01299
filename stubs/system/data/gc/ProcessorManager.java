// Stand-in for the maker's ProcessorManager: the maker's process-wide pool is absent here.
package system.data.gc;

public class ProcessorManager {

    /** The process-wide connection pool: none in this stand-in (callers hand in their own pool). */
    public static ConnectionPool getConnectionPool() {
        return null;
    }
}
