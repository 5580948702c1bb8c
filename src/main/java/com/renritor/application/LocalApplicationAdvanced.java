/*
 * Implements the desktop application as a single-user DBPApplication that also names the folders
 * holding certificates to trust. start configures the secure-storage password providers and then
 * has LocalTrustStoreController initialize the trust store, passing this object so the controller
 * can call getCertificatesRootFolders. The workspace path comes from the Equinox instance
 * location, and it is the only certificate root.
 */
package com.renritor.application;

import com.renritor.model.security.PasswordProviderUtils;
import com.renritor.model.security.truststore.DBPTrustedCertsProvider;
import com.renritor.model.security.truststore.LocalTrustStoreController;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.Platform;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPApplication;

/**
 * The single-user desktop application, working in the Equinox instance location.
 */
public class LocalApplicationAdvanced implements DBPApplication, DBPTrustedCertsProvider {
    /**
     * Made once per instance, so every call to getApplicationRunId in this run returns the same
     * random id.
     */
    private final String applicationRunId = UUID.randomUUID().toString();

    /**
     * Selects the secure-storage password provider and makes the trust store ready.
     */
    public void start() throws DBException {
        PasswordProviderUtils.initializePasswordProviders();
        LocalTrustStoreController.INSTANCE.initializeTrustStore(this);
    }

    @Override
    public Path getWorkspacePath() {
        try {
            // The instance location URL is turned into a URI because Path.of takes a URI; a URL
            // that is not a valid URI, such as one with unescaped spaces, fails here.
            return Path.of(Platform.getInstanceLocation().getURL().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Bad workspace location", e);
        }
    }

    @Override
    public boolean isMultiuser() {
        return false;
    }

    @Override
    public String getApplicationRunId() {
        return applicationRunId;
    }

    @Override
    public List<Path> getCertificatesRootFolders() {
        // A one-element list, so the controller looks only under the workspace for its
        // custom-certs and custom sub-folders.
        return List.of(getWorkspacePath());
    }
}
