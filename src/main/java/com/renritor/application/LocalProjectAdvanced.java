package com.renritor.application;

import com.renritor.model.DBPProjectAdvanced;
import com.renritor.model.security.AdvancedSecurityUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.SecretKey;

/**
 * A project in a folder of its own; its settings, credentials-config.json among them, are kept in
 * the folder's metadata sub-folder.
 */
public class LocalProjectAdvanced implements DBPProjectAdvanced {
    public static final String METADATA_FOLDER = ".metadata";

    private final Path projectFolder;

    public LocalProjectAdvanced(Path projectFolder) {
        this.projectFolder = projectFolder;
    }

    @Override
    public String getName() {
        return projectFolder.getFileName().toString();
    }

    @Override
    public Path getMetadataFolder(boolean create) {
        Path metadataFolder = projectFolder.resolve(METADATA_FOLDER);
        if (create) {
            try {
                Files.createDirectories(metadataFolder);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot create metadata folder " + metadataFolder, e);
            }
        }
        return metadataFolder;
    }

    @Override
    public boolean isValidSecretKey(SecretKey key) {
        return AdvancedSecurityUtils.isValidSecretKey(this, key);
    }
}
