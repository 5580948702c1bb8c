/*
 * Maintains a local certificate trust store file under the metadata folder: picks the keystore
 * descriptor to use, loads or recreates its file, fills it with default certificates, and writes
 * changes back. A request goes through acquireDBeaverTruststorePath, which may migrate a BKS file
 * to JKS, then getTrustStoreInstance, which loads the store. When the file is missing or a reinit
 * is forced, initDBeaverTruststore runs the injection steps under a lock and saves through
 * saveToDBeaverTrustStore, which first drops unencodable entries. initializeTrustStore and
 * changeTrustStoreIfNeeded then point the javax.net.ssl trust store system properties at the
 * resulting file. The shared instance holds no mutable fields; the KeyStore objects passed in are
 * changed in place.
 */
package com.renritor.model.security.truststore;

import com.renritor.model.security.StaticTLSUtils;
import com.renritor.model.security.truststore.keystore.KeyStoreDescriptor;
import com.renritor.model.security.truststore.keystore.KeyStoreRegistry;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.ModelPreferences;
import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.model.app.DBPLockManagerProvider;
import org.jkiss.dbeaver.model.fs.lock.FileLock;
import org.jkiss.dbeaver.model.fs.lock.FileLockController;
import org.jkiss.dbeaver.model.fs.lock.Lock;
import org.jkiss.dbeaver.model.fs.lock.LockManager;
import org.jkiss.dbeaver.model.fs.lock.LockOptions;
import org.jkiss.dbeaver.model.fs.lock.LockTarget;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.runtime.LoggingProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.IOUtils;
import org.osgi.framework.Bundle;

/**
 * Local trust store controller.
 */
public class LocalTrustStoreController implements TrustStoreController {
    private static final Log log = Log.getLog(LocalTrustStoreController.class);
    /**
     * Shared instance; the constructor is private, so this is the only object of the class.
     */
    public static final LocalTrustStoreController INSTANCE = new LocalTrustStoreController();

    /**
     * Keystore ids that resolveKeyStoreIdFromPreferenceStore falls back to when no id is stored in
     * preferences.
     */
    public static final String DEFAULT_KEYSTORE_ID = "CA";
    public static final String CUSTOM_KEYSTORE_ID = "Custom";
    public static final String WINDOWS_KEYSTORE_ID = "Windows";

    /**
     * getStoreType derives the keystore type from these names by checking for "jks", so only the
     * BKS name yields "bks".
     */
    public static final String BKS_TRUST_STORE_FILE_NAME = ".dbeaver-trust-store.bks";
    public static final String JKS_TRUST_STORE_FILE_NAME = ".dbeaver-trust-store.jks";
    public static final String WINDOWS_JKS_TRUST_STORE_FILE_NAME = ".os-dbeaver-trust-store.jks";
    public static final String MACOS_JKS_TRUST_STORE_FILE_NAME = ".java-dbeaver-trust-store.jks";

    /**
     * Matched exactly against the value returned by IOUtils.getFileExtension; Set.of gives a
     * case-sensitive lookup.
     */
    private static final Set<String> SUPPORTED_AUTO_IMPORT_CERTIFICATE_EXTENSIONS = Set.of("crt", "cert", "pem", "txt");

    /**
     * Prefixes keep imported aliases apart from user-chosen ones; re-importing the same source
     * replaces entries with the same prefixed alias rather than adding duplicates.
     */
    private static final String AUTO_IMPORTED_CERT_ALIAS_PREFIX = "auto-imported-";
    private static final String JAVA_CA_CERT_ALIAS_PREFIX = "java-ca-auto-imported-";

    /**
     * Read in injectCertsFromAutoScannedFolders; when the property is unset it defaults to "true",
     * so the system folder is scanned unless it is explicitly disabled.
     */
    private static final String SYSTEM_PROPERTY_USE_SYSTEM_CERTS = "dbeaver.security.useSystemCerts";

    /**
     * Builds one descriptor per alias from the given in-memory store, in the store's enumeration
     * order; a null store gives an empty list and a KeyStoreException is rethrown as DBException.
     */
    @Override
    public List<CertDescriptor> getCertificates(KeyStore activeTruststore) throws DBException {
        if (activeTruststore == null) {
            return Collections.emptyList();
        }

        ArrayList<CertDescriptor> certDescriptors = new ArrayList<>();

        try {
            Enumeration<String> aliases = activeTruststore.aliases();
            while (aliases.hasMoreElements()) {
                String certName = aliases.nextElement();
                final X509Certificate certificate = (X509Certificate) activeTruststore.getCertificate(certName);
                certDescriptors.add(createCertDescriptor(certName, certificate));
            }
            return certDescriptors;
        } catch (KeyStoreException e) {
            throw new DBException("Error reading certificate", e);
        }
    }

    /**
     * Resolves the file of the descriptor with this id, deletes the alias from the in-memory store
     * and rewrites the whole file from that store.
     */
    @Override
    public void removeCertificate(@NotNull String keyStoreId, KeyStore activeTruststore, String alias) throws DBException {
        final KeyStoreDescriptor keyStoreDescriptor = getKeyStoreDescriptor(keyStoreId);
        final Path fullStoreFilePath = acquireDBeaverTruststorePath(GeneralUtils.getMetadataFolder(), keyStoreDescriptor.getFilePath());

        removeCertificate(activeTruststore, alias, fullStoreFilePath);
    }

    /**
     * Save failures are only logged by saveToDBeaverTrustStore, so this throws only when the alias
     * cannot be deleted from the store.
     */
    private void removeCertificate(KeyStore activeTruststore, String alias, Path trustStorePath) throws DBException {
        try {
            activeTruststore.deleteEntry(alias);
            saveToDBeaverTrustStore(activeTruststore, trustStorePath);
        } catch (KeyStoreException e) {
            throw new DBException("Error, Keystore is not initialized", e);
        }
    }

    /**
     * Adds the certificates to the in-memory store, then writes the whole store to the
     * descriptor's file; the returned collection holds only the certificates that passed
     * validation.
     */
    @NotNull
    @Override
    public Collection<X509Certificate> addCertificates(@NotNull String keyStoreId, KeyStore activeTruststore, String alias, Path certificate) throws DBException {
        Collection<X509Certificate> certs = addCertificates(activeTruststore, alias, certificate);
        saveToDBeaverTrustStore(activeTruststore, acquireDBeaverTruststorePath(GeneralUtils.getMetadataFolder(), getKeyStoreDescriptor(keyStoreId).getFilePath()));
        return certs;
    }

    @NotNull
    private Collection<X509Certificate> addCertificates(KeyStore activeTruststore, String alias, Path certificate) throws DBException {
        CertificateFactory fac;
        try {
            fac = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            throw new DBException("Error adding certificates", e);
        }
        try (InputStream is = Files.newInputStream(certificate)) {
            final Collection<? extends Certificate> generateCertificates = fac.generateCertificates(is);
            final List<X509Certificate> validCertificates = new ArrayList<>();
            for (Certificate cert : generateCertificates) {
                if (cert == null) {
                    log.warn("Null certificate found in " + certificate);
                    continue;
                }
                if (cert instanceof X509Certificate x509Certificate) {
                    try {
                        // Certificates that cannot be encoded are skipped here; such entries would
                        // otherwise be deleted again by removeBrokenCertsFromTrustStore before the
                        // store is saved.
                        cert.getEncoded();
                    } catch (CertificateEncodingException e) {
                        log.warn("Cannot encode certificate from " + certificate, e);
                        continue;
                    }
                    validCertificates.add(x509Certificate);
                } else {
                    log.warn("Non-X509 certificate found in " + certificate + ": " + cert.getType());
                }
            }
            if (validCertificates.isEmpty()) {
                log.warn("No certificates found in " + certificate);
            }
            // Deleting an existing alias first makes a re-import replace the old entry with the
            // new certificate.
            if (validCertificates.size() == 1) {
                if (activeTruststore.containsAlias(alias)) {
                    activeTruststore.deleteEntry(alias);
                }
                activeTruststore.setCertificateEntry(alias, validCertificates.getFirst());
            } else {
                int suffix = 1;
                for (X509Certificate x509Certificate : validCertificates) {
                    String realAlias = alias + "-" + suffix++;
                    if (activeTruststore.containsAlias(realAlias)) {
                        activeTruststore.deleteEntry(realAlias);
                    }
                    activeTruststore.setCertificateEntry(realAlias, x509Certificate);
                }
            }
            return validCertificates;
        } catch (Exception e) {
            throw new DBException("Error adding certificates", e);
        }
    }

    /**
     * Uses the running application and the default metadata folder without forcing reinit, so
     * default certificates are injected only when the store file does not exist yet.
     */
    @Override
    public KeyStore getTrustStoreInstance(@NotNull String keyStoreId) throws DBException {
        return getTrustStoreInstance(DBWorkbench.getPlatform().getApplication(),
                keyStoreId, GeneralUtils.getMetadataFolder(), false);
    }

    /**
     * Resolves the file path, picks its type from the name, then loads the file or starts an empty
     * store. A file that fails to load is deleted, so the existence check below sees no file and
     * runs initialization. For example, a corrupt file is deleted, the store is repopulated with
     * defaults and saved again, provided any certificate was injected.
     */
    private KeyStore getTrustStoreInstance(DBPApplication application, @NotNull String keyStoreId, Path metadataFolder, boolean forceReinit) throws DBException {
        try {
            final KeyStoreDescriptor keyStoreDescriptor = KeyStoreRegistry.getInstance().getKeyStoreById(keyStoreId);
            if (keyStoreDescriptor == null) {
                throw new DBException("KeyStore with id '" + keyStoreId + "' not found");
            }

            Path trustStoreFilePath = acquireDBeaverTruststorePath(metadataFolder, keyStoreDescriptor.getFilePath());

            String storeType = getStoreType(trustStoreFilePath);
            final KeyStore activeKeystore = KeyStore.getInstance(storeType);

            if (Files.exists(trustStoreFilePath)) {
                // Load existing
                try (InputStream is = Files.newInputStream(trustStoreFilePath)) {
                    // Loads with the same password choice that saveToDBeaverTrustStore and the
                    // migration use for JKS stores; other types are loaded with null.
                    activeKeystore.load(is, "jks".equals(storeType) ? "".toCharArray() : null);
                } catch (Exception e) {
                    log.debug("Trust store was corrupted. Reset.", e);
                    Files.delete(trustStoreFilePath);
                    // Create new
                    activeKeystore.load(null, null);
                }
            } else {
                // Create new
                activeKeystore.load(null, null);
            }
            // After initialization the file exists only if something was injected, because
            // initDBeaverTruststore saves only on change.
            if (!Files.exists(trustStoreFilePath) || forceReinit) {
                long startInit = System.nanoTime();

                initDBeaverTruststore(application, trustStoreFilePath, activeKeystore, keyStoreDescriptor, metadataFolder);

                log.trace(String.format("Trust store initialization time: %d nanos %n", (System.nanoTime() - startInit)));
            }
            return activeKeystore;
        } catch (GeneralSecurityException | IOException e) {
            throw new DBException("Error getting truststore instance", e);
        }
    }

    /**
     * Substring test on the file name only; for example BKS_TRUST_STORE_FILE_NAME gives "bks",
     * while all three JKS file name constants give "jks".
     */
    public static String getStoreType(Path trustStore) {
        return trustStore.getFileName().toString().contains("jks") ? "jks" : "bks";
    }

    /**
     * Copies every alias of oldKeystore into activeKeystore under aliasPrefix plus the old alias,
     * replacing an existing entry with that name. For example, prefix "java-ca-auto-imported-" and
     * alias "foo" give "java-ca-auto-imported-foo". Returns true once at least one entry was
     * copied; a KeyStoreException stops the copy, is logged, and leaves the entries already copied
     * in place.
     */
    private static boolean injectCerts(KeyStore activeKeystore, KeyStore oldKeystore, String aliasPrefix) {
        boolean changed = false;
        try {
            Enumeration<String> aliases = oldKeystore.aliases();
            while (aliases.hasMoreElements()) {
                String certName = aliases.nextElement();
                final X509Certificate certificate = (X509Certificate) oldKeystore.getCertificate(certName);
                String newCertName = aliasPrefix + certName;
                if (activeKeystore.containsAlias(newCertName)) {
                    activeKeystore.deleteEntry(newCertName);
                }

                activeKeystore.setCertificateEntry(newCertName, certificate);
                changed = true;
            }
        } catch (KeyStoreException e) {
            log.warn("Error reading certificate information", e);
        }
        return changed;
    }

    /**
     * Loads the JRE cacerts file with the platform default keystore type and a null password; file
     * and format errors are thrown to the caller.
     */
    private KeyStore getCATrust() throws GeneralSecurityException, IOException {
        final Path filename = getCATrustStorePath();
        final KeyStore caTrust = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream is = new FileInputStream(filename.toFile())) {
            caTrust.load(is, null);
        }
        return caTrust;
    }

    @NotNull
    private Path getCATrustStorePath() {
        // Use JRE truststore as initial contents
        return Path.of(System.getProperty("java.home"))
                .resolve("lib")
                .resolve("security")
                .resolve("cacerts");

    }


    /**
     * Runs the default injection and writes the store to disk only when it reports a change;
     * security and I/O errors become DBException.
     */
    private void initDBeaverTruststore(
            @NotNull DBPApplication application,
            @NotNull Path trustStoreFilePath,
            @NotNull KeyStore activeKeystore,
            @NotNull KeyStoreDescriptor keyStoreDescriptor,
            @NotNull Path metadataFolder
    ) throws DBException {
        try {
            boolean changed = injectDefaultCerts(application, activeKeystore, keyStoreDescriptor, metadataFolder);

            // Save if needed
            if (changed) {
                saveToDBeaverTrustStore(activeKeystore, trustStoreFilePath);
            }
        } catch (GeneralSecurityException | IOException e) {
            throw new DBException("Error creating keystore instance", e);
        }
    }

    /**
     * Validity is checked against the current time; an expired or not-yet-valid certificate still
     * yields a descriptor, flagged invalid. A null certificate yields null.
     */
    private CertDescriptor createCertDescriptor(String certName, X509Certificate certificate) {
        if (certificate != null) {
            boolean isValid = true;
            try {
                certificate.checkValidity();
            } catch (CertificateNotYetValidException | CertificateExpiredException e) {
                isValid = false;
            }

            return new CertDescriptor(certName, certificate, isValid);
        } else {
            return null;
        }
    }

    /**
     * Broken entries are removed first because they could make store() fail for the whole file.
     * Errors in either step are logged, not thrown, so callers cannot tell whether the file was
     * written.
     */
    private void saveToDBeaverTrustStore(@NotNull KeyStore activeTruststore, @NotNull Path trustStorePath) {
        try {
            removeBrokenCertsFromTrustStore(activeTruststore);
        } catch (KeyStoreException e) {
            log.error("Error removing broken certificates from truststore", e);
        }

        try (OutputStream fileOutputStream = Files.newOutputStream(trustStorePath)) {
            activeTruststore.store(fileOutputStream, activeTruststore.getType().equals("jks") ? "".toCharArray() : null);
        } catch (Exception e) {
            log.error("Error saving Truststore", e);
        }
    }

    /**
     * Aliases are collected first and deleted after the enumeration ends, so the store is not
     * changed while it is being enumerated. Only certificate entries are checked; key entries are
     * kept.
     */
    private static void removeBrokenCertsFromTrustStore(@NotNull KeyStore keyStore) throws KeyStoreException {
        List<String> aliasesToDelete = new ArrayList<>();
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isCertificateEntry(alias)) {
                Certificate certificate = keyStore.getCertificate(alias);
                if (certificate == null) {
                    log.warn(String.format("Removing broken truststore certificate entry: alias='%s', certificate is null", alias));
                    aliasesToDelete.add(alias);
                } else {
                    try {
                        certificate.getEncoded();
                    } catch (CertificateEncodingException e) {
                        log.warn(String.format("Removing broken truststore certificate entry: alias='%s', certificate cannot be encoded", alias), e);
                        aliasesToDelete.add(alias);
                    }
                }
            }
        }
        for (String alias : aliasesToDelete) {
            keyStore.deleteEntry(alias);
        }
    }

    /**
     * Only the JKS file name triggers migration. If migration fails, this call returns the BKS
     * path instead, so the store is then read and written in BKS format. Any other name is
     * resolved in the metadata folder unchanged.
     */
    @NotNull
    private static Path acquireDBeaverTruststorePath(@NotNull Path metadataFolder,
                                                     String fileName) {
        if (JKS_TRUST_STORE_FILE_NAME.equals(fileName)) {
            try {
                migrateToJKSRepositoryIfNotPresent(metadataFolder);

            } catch (KeyStoreException e) {
                log.error("Error migrating truststore to JKS format, reverting to the BKS format", e);
                return metadataFolder.resolve(BKS_TRUST_STORE_FILE_NAME);
            }
        }

        return metadataFolder.resolve(fileName);
    }

    /**
     * Migrates only when the JKS file is missing and the BKS file exists. Entries are copied with
     * no alias prefix, so aliases stay the same, and broken entries are dropped before the new
     * store is written.
     */
    private static void migrateToJKSRepositoryIfNotPresent(@NotNull Path metadataFolder) throws KeyStoreException {
        final Path jksTrust = metadataFolder.resolve(JKS_TRUST_STORE_FILE_NAME);
        final Path bksTrust = metadataFolder.resolve(BKS_TRUST_STORE_FILE_NAME);

        if (!jksTrust.toFile().exists() && bksTrust.toFile().exists()) {
            log.debug("Migrating trust store to JKS format");
            final var newKeyStore = KeyStore.getInstance("jks");
            final var oldKeyStore = KeyStore.getInstance("bks");
            try (OutputStream outputStream = Files.newOutputStream(jksTrust);
                 InputStream is = Files.newInputStream(bksTrust)) {
                oldKeyStore.load(is, null);
                newKeyStore.load(null, null);
                injectCerts(newKeyStore, oldKeyStore, "");
                removeBrokenCertsFromTrustStore(newKeyStore);
                newKeyStore.store(outputStream, "".toCharArray());
            } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
                throw new KeyStoreException("Error loading keystore truststore", e);
            }
        }
    }

    /**
     * Private so that INSTANCE is the only instance.
     */
    private LocalTrustStoreController() {
    }

    /**
     * Holds a lock named after the descriptor's file path while the default certificates are
     * injected. When the application supplies a lock manager, that is used; otherwise a file-based
     * lock in the metadata folder. The lock is released when the injection returns.
     */
    private boolean injectDefaultCerts(
            @NotNull DBPApplication application,
            @NotNull KeyStore activeKeystore,
            @NotNull KeyStoreDescriptor keyStoreDescriptor,
            @NotNull Path metadataFolder
    ) throws GeneralSecurityException, IOException, DBException {
        if (application instanceof DBPLockManagerProvider lockManagerProvider) {
            LockManager lockManager = lockManagerProvider.createLockManager(getLockApplicationId(application), metadataFolder);
            try (Lock ignored = lockManager.lock(LockTarget.of(keyStoreDescriptor.getFilePath()),
                    LockOptions.of("certificates auto-import"))) {
                return injectDefaultCertsContent(application, activeKeystore, keyStoreDescriptor, metadataFolder);
            }
        }

        FileLockController lockController = new FileLockController(getLockApplicationId(application), metadataFolder);
        try (FileLock ignored = lockController.lock(keyStoreDescriptor.getFilePath(), "certificates auto-import")) {
            return injectDefaultCertsContent(application, activeKeystore, keyStoreDescriptor, metadataFolder);
        }
    }

    /**
     * Lock owner id: product id, a dash, then the application run id.
     */
    private static String getLockApplicationId(DBPApplication application) {
        return getProductId(application) + "-" + application.getApplicationRunId();
    }

    /**
     * Uses the Eclipse product id when a product with a non-empty id is defined, otherwise the
     * application's class name.
     */
    private static String getProductId(DBPApplication application) {
        IProduct product = Platform.getProduct();
        if (product != null && !CommonUtils.isEmpty(product.getId())) {
            return product.getId();
        }
        return application.getClass().getName();
    }

    /**
     * Injection order: the descriptor's own keystore type (skipped for the CA id or an empty
     * type), the JRE cacerts, contributed certificates, then scanned folders. Each call is placed
     * before "|| changed", so every step runs even after an earlier one has already reported a
     * change.
     */
    private boolean injectDefaultCertsContent(
            @NotNull DBPApplication application,
            @NotNull KeyStore activeKeystore,
            @NotNull KeyStoreDescriptor keyStoreDescriptor,
            @NotNull Path metadataFolder
    ) throws GeneralSecurityException, IOException, DBException {
        boolean changed = false;

        // Inject certificates of the descriptor's own store type
        if (!DEFAULT_KEYSTORE_ID.equals(keyStoreDescriptor.getId()) && CommonUtils.isNotEmpty(keyStoreDescriptor.getStoreType())) {
            // Loaded with null stream and password, so the content comes from the keystore type's
            // provider rather than from a file.
            final KeyStore keychain = KeyStore.getInstance(keyStoreDescriptor.getStoreType());
            keychain.load(null, null);
            changed = injectCerts(activeKeystore, keychain, AUTO_IMPORTED_CERT_ALIAS_PREFIX);
        }

        final KeyStore caTrust = getCATrust();
        changed = injectCerts(activeKeystore, caTrust, JAVA_CA_CERT_ALIAS_PREFIX) || changed;

        changed = injectDBeaverProvidedCerts(activeKeystore, metadataFolder) || changed;

        changed = injectCertsFromAutoScannedFolders(application, activeKeystore) || changed;

        return changed;
    }

    /**
     * Runs only when both preferences are on. For each contributed certificate descriptor,
     * StaticTLSUtils resolves a local certificate file, falling back to the contributing bundle's
     * "tls/" resource, and the file is imported when it exists. The change flag is set as soon as
     * the file exists, even if the import then fails.
     */
    private boolean injectDBeaverProvidedCerts(
            @NotNull KeyStore activeKeystore,
            @NotNull Path metadataFolder
    ) throws IOException {
        boolean changed = false;

        DBPPreferenceStore preferenceStore = ModelPreferences.getPreferences();
        List<ExtendedCertificatesRegistry.CertificateDescriptor> extCertificates = Collections.emptyList();
        if (preferenceStore.getBoolean(USE_DBEAVER_TRUSTSTORE) &&
            preferenceStore.getBoolean(LOAD_EXTENDED_CA)
        ) {
            extCertificates = ExtendedCertificatesRegistry.getInstance().getCertificates();
        }

        for (ExtendedCertificatesRegistry.CertificateDescriptor cert : extCertificates) {
            Bundle bundle = Platform.getBundle(cert.contributor().getName());
            final Path caCertFile = StaticTLSUtils.getStaticCertFile(
                    new LoggingProgressMonitor(log),
                    metadataFolder,
                    localFile -> {
                        try {
                            // Returning null from the supplier after an I/O failure leaves
                            // StaticTLSUtils without bundle content for this file.
                            return bundle.getResource("tls/" + localFile).openStream();
                        } catch (IOException e) {
                            log.debug(e);
                        }
                        return null;
                    },
                    cert.localFolder(),
                    cert.url()
            );

            if (caCertFile != null && Files.exists(caCertFile)) {
                changed = true;
                autoImportCertificate(caCertFile, activeKeystore);
            }
        }
        return changed;
    }

    /**
     * Without a workspace nothing happens. The metadata folder is taken from the workspace only
     * when it is on the default file system. The store is loaded with a forced reinit, so default
     * certificates are injected again on every call, and then the system properties are pointed at
     * the file if it exists.
     */
    public void initializeTrustStore(DBPApplication application) throws DBException {
        Path workspacePath = application.getWorkspacePath();
        if (workspacePath == null) {
            return;
        }
        final Path metadataFolder;
        if (IOUtils.isFileFromDefaultFS(workspacePath)) {
            metadataFolder = GeneralUtils.getMetadataFolder(workspacePath);
        } else {
            metadataFolder = GeneralUtils.getMetadataFolder();
        }
        DBPPreferenceStore preferenceStore = ModelPreferences.getPreferences();
        // get keyStoreDescriptor id from prefs
        String keyStoreId = resolveKeyStoreIdFromPreferenceStore(preferenceStore);

        final KeyStoreDescriptor keyStoreDescriptor = KeyStoreRegistry.getInstance().getKeyStoreById(keyStoreId);
        if (keyStoreDescriptor == null) {
            throw new DBException("KeyStore with id '" + keyStoreId + "' not found");
        }

        // Make sure trust store file is initialized
        getTrustStoreInstance(application, keyStoreId, metadataFolder, true);

        Path trustStoreFilePath = acquireDBeaverTruststorePath(metadataFolder, keyStoreDescriptor.getFilePath());
        useCustomTrustStoreIfStoreExists(trustStoreFilePath);
    }

    /**
     * A stored id is returned as is. Otherwise the id is derived from two boolean preferences in
     * order and written back, so later calls use the stored value. For example, with no stored id,
     * USE_DBEAVER_TRUSTSTORE false and the Windows flag true, "Windows" is saved and returned.
     */
    public String resolveKeyStoreIdFromPreferenceStore(DBPPreferenceStore preferenceStore) {
        String keyStoreId = preferenceStore.getString(PREFERENCE_TRUST_STORE_ID);

        if (CommonUtils.isNotEmpty(keyStoreId)) {
            return keyStoreId;
        }

        if (preferenceStore.getBoolean(USE_DBEAVER_TRUSTSTORE)) {
            keyStoreId = CUSTOM_KEYSTORE_ID;
        } else if (preferenceStore.getBoolean("connections.useWinTrustStoreType")) {
            keyStoreId = WINDOWS_KEYSTORE_ID;
        } else {
            keyStoreId = DEFAULT_KEYSTORE_ID;
        }

        preferenceStore.setValue(PREFERENCE_TRUST_STORE_ID, keyStoreId);
        log.debug(keyStoreId + " keystore will be used");

        return keyStoreId;
    }

    /**
     * Builds the folders to scan: each root from a DBTrustedCertsProvider application gives two
     * subfolders, e.g. root /a gives /a/custom-certs and /a/custom. The system folder is added for
     * single-user Linux or macOS unless the system property disables it. Returns false without
     * importing when no provider or roots exist, or when every folder is missing or empty.
     */
    private boolean injectCertsFromAutoScannedFolders(
            @NotNull DBPApplication application,
            @NotNull KeyStore activeKeystore) throws DBException {
        List<Path> trustCertsRootFolders = null;
        if (application instanceof DBPTrustedCertsProvider trustedCertsProvider) {
            trustCertsRootFolders = trustedCertsProvider.getCertificatesRootFolders();
        }
        if (trustCertsRootFolders == null) {
            return false;
        }
        List<Path> customCertFolders = new ArrayList<>();
        for (Path trustCertsRootFolder : trustCertsRootFolders) {
            customCertFolders.add(trustCertsRootFolder.resolve("custom-certs"));
            customCertFolders.add(trustCertsRootFolder.resolve("custom"));
        }
        // system certs directory is used only in the single user mode
        if (!application.isMultiuser()
                && (RuntimeUtils.isLinux() || RuntimeUtils.isMacOS())
                && Boolean.parseBoolean(System.getProperty(SYSTEM_PROPERTY_USE_SYSTEM_CERTS, "true"))) {
            customCertFolders.add(Path.of("/etc/ssl/certs"));
        }

        boolean certFoldersEmpty = true;
        try {
            for (Path customCertFolder : customCertFolders) {
                if (Files.exists(customCertFolder) && !IOUtils.isFolderEmpty(customCertFolder)) {
                    certFoldersEmpty = false;
                }
            }
        } catch (IOException e) {
            throw new DBException("Error checking custom certificates folder", e);
        }

        if (certFoldersEmpty) {
            return false;
        }
        return importCustomCertificates(activeKeystore, customCertFolders);
    }

    /**
     * An error in one folder is logged and the next folder is still scanned. AtomicBoolean lets
     * the lambda set the flag. The flag turns true for any supported file, even if importing that
     * file fails.
     */
    private boolean importCustomCertificates(KeyStore dbeaverKeyStore, List<Path> customCertFolders) {
        AtomicBoolean changed = new AtomicBoolean(false);
        for (Path customCertFolder : customCertFolders) {
            try {
                if (Files.exists(customCertFolder)) {
                    try (DirectoryStream<Path> files = Files.newDirectoryStream(customCertFolder)) {
                        files.forEach(certPath -> {
                            if (isCertificateSupported(certPath, false)) {
                                changed.set(true);
                                autoImportCertificate(certPath, dbeaverKeyStore);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                log.error("Error reading trust certificates folder " + customCertFolder, e);
            }
        }
        return changed.get();
    }

    /**
     * The alias is the auto-import prefix plus the file name, e.g. "ca.pem" becomes
     * "auto-imported-ca.pem", or "auto-imported-ca.pem-1", "-2"… for a multi-certificate file.
     * Failures are logged and reported as false instead of being thrown.
     */
    private boolean autoImportCertificate(Path certPath, KeyStore dbeaverKeyStore) {
        try {
            if (!isCertificateSupported(certPath, true)) {
                return false;
            }
            log.debug("Loading certificate: " + certPath.toAbsolutePath());
            String certName = AUTO_IMPORTED_CERT_ALIAS_PREFIX + certPath.getFileName().toString();
            addCertificates(dbeaverKeyStore, certName, certPath);
            return true;
        } catch (Exception e) {
            log.error("Error loading certificate '" + certPath.toAbsolutePath() + "'", e);
            return false;
        }
    }

    /**
     * Rejects directories and hidden files. If the hidden check fails, the file is treated as not
     * hidden. A symbolic link is replaced by its target, so the extension comes from the target: a
     * link "trusted" pointing to "ca.pem" is accepted. Files with no extension or one outside the
     * supported set are rejected.
     */
    private static boolean isCertificateSupported(Path path, boolean logProblems) {
        if (Files.isDirectory(path)) {
            return false;
        }
        try {
            if (Files.isHidden(path)) {
                return false;
            }
        } catch (IOException e) {
            if (logProblems) {
                log.debug("Unable to determine if file is hidden: " + path, e);
            }
        }
        if (Files.isSymbolicLink(path)) {
            try {
                path = Files.readSymbolicLink(path);
            } catch (IOException e) {
                if (logProblems) {
                    log.debug("Unable to resolve symbolic link " + path,  e);
                }
            }
        }
        // check file extensions
        String extension = IOUtils.getFileExtension(path);
        if (CommonUtils.isEmpty(extension)) {
            if (logProblems) {
                log.debug(
                    "Unsupported file extension: " + path + "; only " + String.join(
                        ", ", SUPPORTED_AUTO_IMPORT_CERTIFICATE_EXTENSIONS) + " are supported");
            }
            return false;
        }
        if (!SUPPORTED_AUTO_IMPORT_CERTIFICATE_EXTENSIONS.contains(extension)) {
            return false;
        }

        return true;
    }

    /**
     * Acts only when neither JVM trust store property is already set and the preference is on; it
     * always asks for the JKS file name, so migration or the BKS fallback in
     * acquireDBeaverTruststorePath applies.
     */
    public void changeTrustStoreIfNeeded() {
        // check existing props
        if (CommonUtils.isEmpty(System.getProperty("javax.net.ssl.trustStore")) &&
            CommonUtils.isEmpty(System.getProperty("javax.net.ssl.trustStoreType")) &&
            ModelPreferences.getPreferences().getBoolean(USE_DBEAVER_TRUSTSTORE)
        ) {
            useCustomTrustStoreIfStoreExists(acquireDBeaverTruststorePath(GeneralUtils.getMetadataFolder(), JKS_TRUST_STORE_FILE_NAME));
        }
    }

    /**
     * Sets both properties together, with the type taken from the file name, so a BKS fallback
     * path gets type "bks".
     */
    private void useCustomTrustStoreIfStoreExists(Path trustStoreFile) {
        if (Files.exists(trustStoreFile)) {
            System.setProperty("javax.net.ssl.trustStore", trustStoreFile.toAbsolutePath().toString());
            System.setProperty("javax.net.ssl.trustStoreType", getStoreType(trustStoreFile));
        }
    }

    /**
     * Looks up the descriptor by id and throws DBException when the registry has none.
     */
    private KeyStoreDescriptor getKeyStoreDescriptor(@NotNull String keyStoreId) throws DBException {
        final KeyStoreDescriptor keyStoreDescriptor = KeyStoreRegistry.getInstance().getKeyStoreById(keyStoreId);
        if (keyStoreDescriptor == null) {
            throw new DBException("KeyStore with id '" + keyStoreId + "' not found");
        }
        return keyStoreDescriptor;
    }

}
