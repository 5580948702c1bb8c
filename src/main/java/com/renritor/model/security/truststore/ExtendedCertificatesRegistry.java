/*
 * Builds, on first use, one process-wide list of extra certificate sources declared through the
 * extension point. Each source records the contributing plugin, a local folder and a URL.
 * getInstance creates the registry and fills it under the class lock, so the extension registry is
 * read only once. Later calls return the same list.
 */
package com.renritor.model.security.truststore;

import com.renritor.model.datasource.parameters.DBPParametersConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.jkiss.dbeaver.Log;

public class ExtendedCertificatesRegistry {
    private static final Log log = Log.getLog(ExtendedCertificatesRegistry.class);
    private static final String EXTENSION_ID = "com.renritor.extendedCertificates";
    private static final String CERTIFICATE_TAG = "certificate";

    /**
     * The convenience constructor copies the localFolder and url attributes as they are. An
     * attribute that is absent becomes null.
     */
    public record CertificateDescriptor(IContributor contributor, String localFolder, String url) {
        CertificateDescriptor(IConfigurationElement ext) {
            this(ext.getContributor(),
                ext.getAttribute("localFolder"),
                ext.getAttribute("url"));
        }
    }

    private static ExtendedCertificatesRegistry instance = null;
    private final List<CertificateDescriptor> descriptors = new ArrayList<>();

    private Map<String, DBPParametersConfiguration> providerConfigurations;

    /**
     * Loading runs inside the synchronized method, so no other caller can obtain the instance
     * before its list is filled.
     */
    public synchronized static ExtendedCertificatesRegistry getInstance() {
        if (instance == null) {
            instance = new ExtendedCertificatesRegistry();
            instance.loadExtensions(Platform.getExtensionRegistry());
        }
        return instance;
    }

    private void loadExtensions(IExtensionRegistry registry) {
        IConfigurationElement[] extElements = registry.getConfigurationElementsFor(EXTENSION_ID);
        for (IConfigurationElement ext : extElements) {
            // Elements under the extension point that are not named "certificate" are skipped.
            if (CERTIFICATE_TAG.equals(ext.getName())) {
                descriptors.add(new CertificateDescriptor(ext));
            }
        }
    }

    /**
     * Returns the registry's own list, not a copy, so changes made by callers show up for every
     * user.
     */
    public List<CertificateDescriptor> getCertificates() {
        return descriptors;
    }
}
