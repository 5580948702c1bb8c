/*
 * Checks that LocalApplicationAdvanced.start, run on fresh secure storage with cleared model
 * preferences, selects the master-password provider and writes a JKS trust store into the
 * workspace metadata folder. The test expects that file to become the JVM trust store property, to
 * open with an empty password, and to hold every JRE CA certificate under the
 * java-ca-auto-imported- prefix.
 */
package com.renritor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.model.security.PasswordProviderUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.jkiss.dbeaver.ModelPreferences;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(TestHost.class)
class LocalApplicationAdvancedTest {
    @Test
    void startSelectsProviderAndWritesTrustStore() throws Exception {
        TestHost.newSecureStorage();
        // With no saved trust store id, start falls back to the CA store, which is the file
        // checked below.
        InstanceScope.INSTANCE.getNode(ModelPreferences.PLUGIN_ID).clear();
        TestHost.application.start();

        assertEquals(PasswordProviderUtils.DBEAVER_MASTER_PASSWORD_PROVIDER_ID,
            PasswordProviderUtils.loadPasswordProviderSettings().selectedProvider().getId());
        Path trustStore = TestHost.WORKSPACE.resolve(".metadata/.java-dbeaver-trust-store.jks");
        assertEquals(trustStore.toString(), System.getProperty("javax.net.ssl.trustStore"));
        KeyStore written = KeyStore.getInstance("jks");
        try (InputStream is = Files.newInputStream(trustStore)) {
            // The written store is expected to open with an empty password.
            written.load(is, "".toCharArray());
        }
        KeyStore jre = TestHost.jreCaCertificates();
        for (String alias : Collections.list(jre.aliases())) {
            // Each JRE alias is passed as the failure message, so a missing import names the
            // certificate.
            assertTrue(written.containsAlias("java-ca-auto-imported-" + alias), alias);
        }
    }
}
