package com.renritor.application;

import com.renritor.model.DBPProjectAdvanced;
import com.renritor.model.security.AdvancedSecurityUtils;

import java.nio.file.Path;

import javax.crypto.SecretKey;

import org.jkiss.dbeaver.utils.GeneralUtils;

/**
 * A project in a folder of its own; its settings, credentials-config.json among them, are kept in
 * the folder's metadata sub-folder.
 */
public class LocalProjectAdvanced implements DBPProjectAdvanced {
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
        return create ? GeneralUtils.getMetadataFolder(projectFolder) : projectFolder.resolve(GeneralUtils.METADATA_FOLDER);
    }

    @Override
    public boolean isValidSecretKey(SecretKey key) {
        return AdvancedSecurityUtils.isValidSecretKey(this, key);
    }
}
