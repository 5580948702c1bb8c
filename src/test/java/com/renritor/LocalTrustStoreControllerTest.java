/*
 * Tests LocalTrustStoreController and KeyStoreRegistry against the test workspace's .metadata
 * folder and the custom-certs and custom folders next to it. Before all tests, one valid RSA
 * certificate and one expired EC certificate are written as PEM files. Before each test, the model
 * preferences, the trust store files, the certificate folders and the javax.net.ssl trust store
 * properties are cleared, and system certificates are switched off. The tests cover initialization
 * and the JVM properties it sets, choosing the store id from preferences, loading extended CAs,
 * migrating from BKS to JKS, listing, adding and removing certificates, unknown ids, and
 * rebuilding an unreadable store file.
 */
package com.renritor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.model.security.truststore.CertDescriptor;
import com.renritor.model.security.truststore.LocalTrustStoreController;
import com.renritor.model.security.truststore.keystore.KeyStoreDescriptor;
import com.renritor.model.security.truststore.keystore.KeyStoreRegistry;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ModelPreferences;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(TestHost.class)
class LocalTrustStoreControllerTest {
    /**
     * Every test uses this one shared instance, so isolation between tests depends on clearState.
     */
    private static final LocalTrustStoreController CONTROLLER = LocalTrustStoreController.INSTANCE;
    private static final Path METADATA = TestHost.WORKSPACE.resolve(".metadata");
    private static final Path CERTS = TestHost.TARGET.resolve("test-certs");
    private static Path validRsa;
    /**
     * Written once in makeCertificates and only copied or read after that.
     */
    private static Path expiredEc;

    @BeforeAll
    static void makeCertificates() throws Exception {
        validRsa = TestHost.certificate(CERTS.resolve("valid-rsa.pem"), "RSA", null, 30);
        // The EC certificate is made so that it has already expired, which
        // listShowsValidityKeySizeTypeAndDates checks; the RSA certificate stays valid.
        expiredEc = TestHost.certificate(CERTS.resolve("expired-ec.pem"), "EC", "-10d", 1);
    }

    @BeforeEach
    void clearState() throws Exception {
        // Clearing the node removes any saved store id and flags, so each test starts from the
        // default CA choice.
        InstanceScope.INSTANCE.getNode(ModelPreferences.PLUGIN_ID).clear();
        Files.createDirectories(METADATA);
        try (var files = Files.list(METADATA)) {
            // Removes every metadata file with trust-store in its name, including the store files
            // and their lock files, so no store from an earlier test is reused.
            for (Path file : files.filter(file -> file.getFileName().toString().contains("trust-store")).toList()) {
                Files.delete(file);
            }
        }
        TestHost.delete(TestHost.WORKSPACE.resolve("custom-certs"));
        TestHost.delete(TestHost.WORKSPACE.resolve("custom"));
        // Without these, a property set by an earlier test could satisfy this test's assertions.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        // Keeps the host's system certificates out, so the CA store holds exactly the JRE
        // certificates plus the files imported from the folders.
        System.setProperty("dbeaver.security.useSystemCerts", "false");
    }

    /**
     * Opens the store for the id and maps its certificates by alias; a duplicate alias would make
     * toMap throw.
     */
    private static Map<String, CertDescriptor> list(String keyStoreId) throws DBException {
        return CONTROLLER.getCertificates(CONTROLLER.getTrustStoreInstance(keyStoreId)).stream()
            .collect(Collectors.toMap(CertDescriptor::getAlias, Function.identity()));
    }

    @Test
    void initializationImportsJreAndFolderCertificates() throws Exception {
        Path customCerts = Files.createDirectories(TestHost.WORKSPACE.resolve("custom-certs"));
        Path custom = Files.createDirectories(TestHost.WORKSPACE.resolve("custom"));
        Files.copy(validRsa, customCerts.resolve("one.crt"));
        Files.copy(expiredEc, custom.resolve("two.pem"));
        // Files with an upper-case extension, with no extension, or whose name starts with a dot
        // are expected to be skipped, leaving only one.crt and two.pem.
        for (String skipped : List.of("THREE.CRT", "noextension", ".hidden.crt")) {
            Files.copy(validRsa, custom.resolve(skipped));
        }

        CONTROLLER.initializeTrustStore(TestHost.application);

        // Initialization saves the chosen id, CA, back into the preferences.
        assertEquals("CA", ModelPreferences.getPreferences().getString("security.truststore.id"));
        Path storeFile = METADATA.resolve(".java-dbeaver-trust-store.jks");
        assertEquals(storeFile.toString(), System.getProperty("javax.net.ssl.trustStore"));
        assertEquals("jks", System.getProperty("javax.net.ssl.trustStoreType"));
        // A lock file is created next to the store file.
        assertTrue(Files.exists(METADATA.resolve(".java-dbeaver-trust-store.jks.lock")));
        KeyStore jre = TestHost.jreCaCertificates();
        List<String> aliases = List.copyOf(list("CA").keySet());
        // The expected count is the JRE certificates plus the two accepted files; for example, 140
        // JRE entries give 142 aliases.
        assertEquals(jre.size() + 2, aliases.size(), "JRE certificates and the two supported files only");
        assertTrue(aliases.containsAll(List.of("auto-imported-one.crt", "auto-imported-two.pem")));
        // JRE entries use the java-ca-auto-imported- prefix, and folder files use auto-imported-
        // plus the file name, so the two groups can be counted apart.
        assertEquals(jre.size(), aliases.stream().filter(alias -> alias.startsWith("java-ca-auto-imported-")).count());

        System.clearProperty("dbeaver.security.useSystemCerts");
        // A second initialization, with system certificates allowed, is expected to enlarge the
        // existing CA store.
        CONTROLLER.initializeTrustStore(TestHost.application);
        assertTrue(list("CA").size() > aliases.size(), "certificates of /etc/ssl/certs are added");
    }

    @Test
    void keyStoreIdComesFromPreferences() {
        DBPPreferenceStore preferences = ModelPreferences.getPreferences();
        preferences.setValue("connections.useWinTrustStoreType", "true");
        // With cleared preferences, the Windows flag alone gives Windows.
        assertEquals("Windows", CONTROLLER.resolveKeyStoreIdFromPreferenceStore(preferences));
        // Blanking the saved id makes the next call resolve again. With the custom flag on, Custom
        // is chosen even though the Windows flag is still set, and it is saved as the id.
        preferences.setValue("security.truststore.id", "");
        preferences.setValue("security.truststore.custom", "true");
        assertEquals("Custom", CONTROLLER.resolveKeyStoreIdFromPreferenceStore(preferences));
        assertEquals("Custom", preferences.getString("security.truststore.id"));
        preferences.setValue("security.truststore.custom", "false");
        assertEquals("Custom", CONTROLLER.resolveKeyStoreIdFromPreferenceStore(preferences), "the saved id wins");
    }

    @Test
    void extendedCertificatesComeFromBundleAndUrl() throws Exception {
        // Places one PEM under tls on the test class path and another in test-downloads. The test
        // expects both to be imported and the downloaded one to be kept in the metadata folder
        // under its file name.
        Files.createDirectories(TestHost.TARGET.resolve("test-classes/tls"));
        Files.copy(validRsa, TestHost.TARGET.resolve("test-classes/tls/bundled-ca.pem"), StandardCopyOption.REPLACE_EXISTING);
        Files.createDirectories(TestHost.TARGET.resolve("test-downloads"));
        Files.copy(expiredEc, TestHost.TARGET.resolve("test-downloads/downloaded-ca.pem"), StandardCopyOption.REPLACE_EXISTING);
        // The custom flag selects the Custom store, and load.extended.ca asks for the bundled and
        // downloaded CAs to be added to it.
        ModelPreferences.getPreferences().setValue("security.truststore.custom", "true");
        ModelPreferences.getPreferences().setValue("security.truststore.load.extended.ca", "true");

        CONTROLLER.initializeTrustStore(TestHost.application);

        Map<String, CertDescriptor> certificates = list("Custom");
        assertTrue(certificates.containsKey("auto-imported-bundled-ca.pem"));
        assertTrue(certificates.containsKey("auto-imported-downloaded-ca.pem"));
        assertTrue(Files.exists(METADATA.resolve("downloaded-ca.pem")), "kept in the metadata folder");
    }

    @Test
    void legacyBksStoreMigratesToJks() throws Exception {
        // Writes a BKS store under the legacy file name. Opening the Custom store is then expected
        // to produce a JKS file that keeps the entry.
        KeyStore bks = KeyStore.getInstance("bks");
        bks.load(null, null);
        bks.setCertificateEntry("legacy-ca", readCertificate(validRsa));
        try (OutputStream os = Files.newOutputStream(METADATA.resolve(".dbeaver-trust-store.bks"))) {
            bks.store(os, "".toCharArray());
        }

        // The migrated Custom store holds only the legacy entry, with no JRE certificates added.
        assertEquals(List.of("legacy-ca"), List.copyOf(list("Custom").keySet()));
        assertTrue(Files.exists(METADATA.resolve(".dbeaver-trust-store.jks")));
    }

    @Test
    void listShowsValidityKeySizeTypeAndDates() throws Exception {
        // An in-memory store, so getCertificates is tested without any of the controller's files.
        KeyStore store = KeyStore.getInstance("jks");
        store.load(null, null);
        X509Certificate rsa = readCertificate(validRsa);
        store.setCertificateEntry("rsa", rsa);
        store.setCertificateEntry("ec", readCertificate(expiredEc));

        Map<String, CertDescriptor> certificates = CONTROLLER.getCertificates(store).stream()
            .collect(Collectors.toMap(CertDescriptor::getAlias, Function.identity()));

        assertTrue(certificates.get("rsa").isValid());
        assertFalse(certificates.get("ec").isValid(), "expired");
        // Key sizes are 2048 bits for the RSA key and 256 bits for the EC key, and the type is the
        // certificate's signature algorithm.
        assertEquals(List.of(2048, 256), List.of(certificates.get("rsa").getKeySize(), certificates.get("ec").getKeySize()));
        assertEquals(List.of("SHA256withRSA", "SHA256withECDSA"), List.of(certificates.get("rsa").getType(), certificates.get("ec").getType()));
        // The last-modified date is taken from the certificate's notBefore date, and the expiry
        // from its notAfter date.
        assertEquals(rsa.getNotBefore(), certificates.get("rsa").getLastModifiedDate());
        assertEquals(rsa.getNotAfter(), certificates.get("rsa").getExpiryDate());
        // A null store gives an empty list rather than an exception.
        assertEquals(List.of(), CONTROLLER.getCertificates(null));
    }

    @Test
    void addStoresOneUnderAliasAndBundleNumbered() throws Exception {
        Path bundle = CERTS.resolve("bundle.pem");
        // Two PEM blocks joined in one file make a bundle.
        Files.writeString(bundle, Files.readString(validRsa) + Files.readString(expiredEc));
        KeyStore store = CONTROLLER.getTrustStoreInstance("Custom");

        assertEquals(1, CONTROLLER.addCertificates("Custom", store, "single", validRsa).size());
        // A single certificate keeps the alias as given. A bundle of two is stored as bundle-1 and
        // bundle-2, and the bare alias is left unused, as checked below.
        assertEquals(2, CONTROLLER.addCertificates("Custom", store, "bundle", bundle).size());

        assertTrue(list("Custom").keySet().containsAll(List.of("single", "bundle-1", "bundle-2")));
        assertFalse(list("Custom").containsKey("bundle"));
    }

    @Test
    void removeDeletesFromStoreAndFile() throws Exception {
        KeyStore store = CONTROLLER.getTrustStoreInstance("Custom");
        CONTROLLER.addCertificates("Custom", store, "to-remove", validRsa);

        CONTROLLER.removeCertificate("Custom", store, "to-remove");

        assertFalse(store.containsAlias("to-remove"));
        // Checked both on the store that was passed in and on a newly fetched Custom instance.
        assertFalse(list("Custom").containsKey("to-remove"));
    }

    @Test
    void legacySwitchPointsJvmAtCustomStoreFile() throws Exception {
        CONTROLLER.getTrustStoreInstance("Custom");
        ModelPreferences.getPreferences().setValue("security.truststore.custom", "true");

        // With the custom flag on, the JVM trust store properties are pointed at the Custom
        // store's JKS file.
        CONTROLLER.changeTrustStoreIfNeeded();

        assertEquals(METADATA.resolve(".dbeaver-trust-store.jks").toString(), System.getProperty("javax.net.ssl.trustStore"));
        assertEquals("jks", System.getProperty("javax.net.ssl.trustStoreType"));
    }

    @Test
    void registryKeepsThisOsStoresAndRejectsUnknownIds() throws Exception {
        KeyStoreRegistry registry = KeyStoreRegistry.getInstance();
        // On this platform only CA and Custom are registered, in that order; the registry returns
        // null for an unknown id.
        assertEquals(List.of("CA", "Custom"), registry.getSupportedKeyStores().stream().map(KeyStoreDescriptor::getId).toList());
        assertNull(registry.getKeyStoreById("Unknown"));

        KeyStore store = CONTROLLER.getTrustStoreInstance("CA");
        for (var call : List.<org.junit.jupiter.api.function.Executable>of(
            () -> CONTROLLER.getTrustStoreInstance("Unknown"),
            () -> CONTROLLER.addCertificates("Unknown", store, "alias", validRsa),
            () -> CONTROLLER.removeCertificate("Unknown", store, "alias"))) {
            // Each controller entry point rejects the unknown id with the same message instead of
            // returning null.
            assertEquals("KeyStore with id 'Unknown' not found", assertThrows(DBException.class, call).getMessage());
        }
        ModelPreferences.getPreferences().setValue("security.truststore.id", "Unknown");
        // A saved unknown id makes initialization fail rather than fall back to CA.
        assertThrows(DBException.class, () -> CONTROLLER.initializeTrustStore(TestHost.application));
    }

    @Test
    void unreadableStoreFileIsResetAndRebuilt() throws Exception {
        Path storeFile = METADATA.resolve(".java-dbeaver-trust-store.jks");
        // Corrupts the CA store file. Opening the store is expected to replace the file with a
        // rebuilt store that again holds JRE certificates.
        Files.writeString(storeFile, "not a key store");

        assertFalse(CONTROLLER.getCertificates(CONTROLLER.getTrustStoreInstance("CA")).isEmpty());
        KeyStore reread = KeyStore.getInstance("jks");
        try (InputStream is = Files.newInputStream(storeFile)) {
            reread.load(is, "".toCharArray());
        }
        // Reading the file directly shows that the rebuilt store was written back to the same
        // path.
        assertTrue(Collections.list(reread.aliases()).stream().anyMatch(alias -> alias.startsWith("java-ca-auto-imported-")));
    }

    private static X509Certificate readCertificate(Path pem) throws Exception {
        try (InputStream is = Files.newInputStream(pem)) {
            // Reads only the first certificate in the PEM file.
            return (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(is);
        }
    }
}
