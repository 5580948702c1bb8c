/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.model.runtime;

import org.jkiss.dbeaver.Log;

/**
 * Reports progress to a log.
 */
public class LoggingProgressMonitor implements DBRProgressMonitor {
    private final Log log;

    public LoggingProgressMonitor(Log log) {
        this.log = log;
    }

    @Override
    public void subTask(String name) {
        log.debug(name);
    }
}
