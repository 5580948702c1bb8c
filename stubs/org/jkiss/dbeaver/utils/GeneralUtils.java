/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.Platform;

public class GeneralUtils {
    public static final String METADATA_FOLDER = ".metadata";

    /**
     * The metadata folder of the running workspace, the Equinox instance location.
     */
    public static Path getMetadataFolder() {
        try {
            return getMetadataFolder(Path.of(Platform.getInstanceLocation().getURL().toURI()));
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Bad workspace location", e);
        }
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
