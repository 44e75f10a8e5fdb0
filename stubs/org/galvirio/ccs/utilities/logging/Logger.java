/*
 * Stand-in for the control framework's logger: hands each message to java.util.logging.
 */
package org.galvirio.ccs.utilities.logging;

public class Logger {

    private final java.util.logging.Logger logger;

    private Logger(String name) {
        logger = java.util.logging.Logger.getLogger(name);
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warning(String message) {
        logger.warning(message);
    }
}
