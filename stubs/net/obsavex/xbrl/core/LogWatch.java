// Stand-in for the maker's LogWatch: error messages to log4j.
package net.obsavex.xbrl.core;

import org.apache.log4j.Logger;

public class LogWatch {
    private static final Logger logger = Logger.getLogger(LogWatch.class);

    public static void error(String message) {
        logger.error(message);
    }
}
