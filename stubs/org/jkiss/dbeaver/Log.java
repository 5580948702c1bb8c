/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes through java.util.logging, under the name of the class that asked for the log.
 */
public class Log {
    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> forClass) {
        return new Log(Logger.getLogger(forClass.getName()));
    }

    public void error(Object message) {
        log(Level.SEVERE, message, null);
    }

    public void error(Object message, Throwable error) {
        log(Level.SEVERE, message, error);
    }

    public void warn(Object message) {
        log(Level.WARNING, message, null);
    }

    public void warn(Object message, Throwable error) {
        log(Level.WARNING, message, error);
    }

    public void debug(Object message) {
        log(Level.FINE, message, null);
    }

    public void debug(Object message, Throwable error) {
        log(Level.FINE, message, error);
    }

    public void trace(Object message) {
        log(Level.FINEST, message, null);
    }

    private void log(Level level, Object message, Throwable error) {
        if (message instanceof Throwable thrown && error == null) {
            logger.log(level, thrown.getMessage(), thrown);
        } else {
            logger.log(level, String.valueOf(message), error);
        }
    }
}
