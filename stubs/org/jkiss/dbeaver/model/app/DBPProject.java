/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.model.app;

import java.nio.file.Path;

public interface DBPProject {
    String getName();

    /**
     * The folder of the project's own settings, created when create is set and it is missing.
     */
    Path getMetadataFolder(boolean create);
}
