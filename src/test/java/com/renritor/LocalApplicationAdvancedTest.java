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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LocalApplicationAdvancedTest {
    @BeforeAll
    static void startHost() throws Exception {
        TestHost.start();
    }

    @Test
    void startSelectsProviderAndWritesTrustStore() throws Exception {
        TestHost.newSecureStorage();
        InstanceScope.INSTANCE.getNode(ModelPreferences.PLUGIN_ID).clear();
        TestHost.application.start();

        assertEquals(PasswordProviderUtils.DBEAVER_MASTER_PASSWORD_PROVIDER_ID,
            PasswordProviderUtils.loadPasswordProviderSettings().selectedProvider().getId());
        Path trustStore = TestHost.WORKSPACE.resolve(".metadata/.java-dbeaver-trust-store.jks");
        assertEquals(trustStore.toString(), System.getProperty("javax.net.ssl.trustStore"));
        KeyStore written = KeyStore.getInstance("jks");
        try (InputStream is = Files.newInputStream(trustStore)) {
            written.load(is, "".toCharArray());
        }
        KeyStore jre = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream is = Files.newInputStream(Path.of(System.getProperty("java.home"), "lib/security/cacerts"))) {
            jre.load(is, null);
        }
        for (String alias : Collections.list(jre.aliases())) {
            assertTrue(written.containsAlias("java-ca-auto-imported-" + alias), alias);
        }
    }
}
