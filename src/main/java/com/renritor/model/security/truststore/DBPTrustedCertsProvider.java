package com.renritor.model.security.truststore;

import java.nio.file.Path;
import java.util.List;

/**
 * An application that names the root folders whose custom-certs and custom sub-folders hold
 * certificates to trust.
 */
public interface DBPTrustedCertsProvider {
    List<Path> getCertificatesRootFolders();
}
