/*
 * Reads one key store definition from a plugin configuration element. The definition holds an id,
 * an optional store type, a label, a description, a file path, a modifiable flag and a
 * comma-separated list of operating systems. The three OS checks test that list for an exact
 * token.
 */
package com.renritor.model.security.truststore.keystore;

import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.jkiss.dbeaver.model.impl.AbstractDescriptor;
import org.jkiss.utils.CommonUtils;

public class KeyStoreDescriptor extends AbstractDescriptor {
    private final String id;
    private final String storeType;
    private final String label;
    private final String description;
    private final String filePath;
    private final Set<String> supportedOs;
    private final boolean modifiable;

    public KeyStoreDescriptor(IConfigurationElement cfg) {
        super(cfg);
        id = cfg.getAttribute("id");

        // An empty storeType is turned into null, so callers see null both when the attribute is
        // absent and when it is blank.
        storeType = CommonUtils.nullIfEmpty(cfg.getAttribute("storeType"));

        label = cfg.getAttribute("label");
        description = cfg.getAttribute("description");
        // Tokens are not trimmed, so "win32, linux" stores " linux" and isUnix then returns false.
        // Set.of throws when a token repeats, and a missing attribute makes split throw.
        supportedOs = Set.of(cfg.getAttribute("os").split(","));
        filePath = cfg.getAttribute("filePath");
        // parseBoolean ignores case, and an absent attribute or any value other than true gives
        // false.
        modifiable = Boolean.parseBoolean(cfg.getAttribute("modifiable"));
    }

    public String getFilePath() {
        return filePath;
    }

    public String getId() {
        return id;
    }

    public boolean isModifiable() {
        return modifiable;
    }
    public String getStoreType() {
        return storeType;
    }

    public String getLabel() {
        return label;
    }

    public boolean isMacOs() {
        return supportedOs.contains("macosx");
    }

    public boolean isUnix() {
        return supportedOs.contains("linux");
    }

    public boolean isWindows() {
        return supportedOs.contains("win32");
    }

    public String getDescription() {
        return description;
    }
}
