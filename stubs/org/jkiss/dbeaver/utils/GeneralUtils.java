/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jkiss.dbeaver.runtime.DBWorkbench;

public class GeneralUtils {
    public static final String METADATA_FOLDER = ".metadata";

    /**
     * The metadata folder of the running application's workspace.
     */
    public static Path getMetadataFolder() {
        return getMetadataFolder(DBWorkbench.getPlatform().getApplication().getWorkspacePath());
    }

    /**
     * The metadata folder of the workspace, created when missing.
     */
    public static Path getMetadataFolder(Path workspace) {
        Path folder = workspace.resolve(METADATA_FOLDER);
        try {
            return Files.createDirectories(folder);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create metadata folder " + folder, e);
        }
    }
}
