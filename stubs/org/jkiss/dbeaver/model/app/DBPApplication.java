/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.model.app;

import java.nio.file.Path;

public interface DBPApplication {
    Path getWorkspacePath();

    boolean isMultiuser();

    /**
     * Differs from one run of the application to the next.
     */
    String getApplicationRunId();
}
