/*
 * Sets up the shared test host: one Equinox framework per JVM, started through the launcher's
 * startFramework on an emptied workspace and home. A LocalApplicationAdvanced is registered as the
 * platform's application and ScriptedSecurity as the password prompt, which answers from a queue
 * and records every prompt. newSecureStorage puts secure storage and provider choices back to a
 * first-start state between tests. Further helpers delete folder trees, load the JRE's CA
 * certificates and create PEM certificates with keytool.
 */
package com.renritor;

import com.renritor.application.LocalApplicationAdvanced;
import com.renritor.model.security.PasswordProviderUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.equinox.internal.security.storage.PasswordProviderSelector;
import org.eclipse.equinox.internal.security.storage.friends.InternalExchangeUtils;
import org.jkiss.dbeaver.launcher.Launcher;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.runtime.ui.UIServiceSecurity;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The test classes' extension: one framework per test JVM, started as the launcher starts it,
 * with the application as the platform's and a scripted password prompt.
 */
@SuppressWarnings("restriction")
public final class TestHost implements BeforeAllCallback {
    /**
     * Resolved against the working directory at class load.
     */
    public static final Path TARGET = Path.of("target").toAbsolutePath();
    public static final Path WORKSPACE = TARGET.resolve("test-workspace");
    /**
     * Shared by all tests; newSecureStorage empties its queue and record.
     */
    public static final ScriptedSecurity UI = new ScriptedSecurity();
    public static LocalApplicationAdvanced application;

    /**
     * Null until start runs; it marks the framework as started, and setUiRegistered(true) throws
     * NullPointerException before then.
     */
    private static BundleContext context;
    private static ServiceRegistration<UIServiceSecurity> uiRegistration;

    @Override
    public void beforeAll(ExtensionContext extensionContext) throws Exception {
        start();
    }

    /**
     * Synchronized and idempotent, so every test class can call it through beforeAll while the
     * framework starts once.
     */
    public static synchronized void start() throws Exception {
        if (context != null) {
            return;
        }
        Path home = Path.of(System.getProperty("user.home")).toAbsolutePath();
        // The home folder is deleted recursively just below, so anything outside target/ is
        // refused.
        if (!home.startsWith(TARGET)) {
            throw new IllegalStateException("user.home must lie under target/, as the build sets it: " + home);
        }
        // The launcher puts the configuration area under user.home, so emptying home and workspace
        // starts the framework with no settings or storage from an earlier run.
        delete(home);
        delete(WORKSPACE);
        context = Launcher.startFramework(WORKSPACE).getBundleContext();
        application = new LocalApplicationAdvanced();
        // The lambda implements DBPPlatform and reads the application field each time it is
        // called.
        context.registerService(DBPPlatform.class, () -> application, null);
        setUiRegistered(true);
    }

    /**
     * Registers or unregisters the prompt service; a call that asks for the state already in place
     * does nothing.
     */
    public static void setUiRegistered(boolean registered) {
        if (registered && uiRegistration == null) {
            uiRegistration = context.registerService(UIServiceSecurity.class, UI, null);
        } else if (!registered && uiRegistration != null) {
            uiRegistration.unregister();
            uiRegistration = null;
        }
    }

    /**
     * Forgets the provider choice and deletes the default secure storage, as on a first start.
     */
    public static void newSecureStorage() throws Exception {
        PasswordProviderUtils.getSecurityPreferences().remove("org.eclipse.equinox.security.preferences.disabledProviders");
        // The flush writes the removal to the preference store.
        PasswordProviderUtils.getSecurityPreferences().flush();
        ConfigurationScope.INSTANCE.getNode("org.jkiss.dbeaver.registry.settings").remove(PasswordProviderUtils.PREFERRED_PASSWORD_PROVIDER_PROP);
        // The provider choices are cleared first, then the default storage file, and then the
        // cached selections, so the next use chooses a provider and creates a storage afresh.
        InternalExchangeUtils.defaultStorageDelete();
        PasswordProviderSelector.getInstance().clearCaches();
        PasswordProviderUtils.resetPasswordProviders();
        UI.reset();
    }

    /**
     * A missing path is skipped.
     */
    public static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                // Reverse order puts children before their folders, as Files.delete fails on a
                // non-empty folder; toList collects the walk before any deletion.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
    }

    public static KeyStore jreCaCertificates() throws Exception {
        KeyStore jre = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream is = Files.newInputStream(Path.of(System.getProperty("java.home"), "lib/security/cacerts"))) {
            // With a null password, KeyStore.load skips the integrity check, so no store password
            // is needed.
            jre.load(is, null);
        }
        return jre;
    }

    /**
     * Writes a PEM certificate made by the JDK's keytool, valid for the given days from the start
     * date (keytool's -startdate form, or null for now).
     */
    public static Path certificate(Path pem, String keyAlgorithm, String startDate, int validityDays) throws Exception {
        Path keyStore = Files.createTempFile(TARGET, "cert", ".p12");
        // Only the unique name is kept; the file is deleted so that keytool creates the keystore
        // there itself.
        Files.delete(keyStore);
        Files.createDirectories(pem.getParent());
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        // Any algorithm other than "RSA" gets EC settings: for "EC", -keysize 256 and
        // SHA256withECDSA; for "RSA", 2048 and SHA256withRSA.
        List<String> generate = new ArrayList<>(List.of(keytool, "-genkeypair", "-alias", "test", "-keyalg", keyAlgorithm,
            "-keysize", "RSA".equals(keyAlgorithm) ? "2048" : "256", "-sigalg", "SHA256with" + ("RSA".equals(keyAlgorithm) ? "RSA" : "ECDSA"),
            "-dname", "CN=" + pem.getFileName(), "-validity", String.valueOf(validityDays),
            "-keystore", keyStore.toString(), "-storepass", "changeit"));
        // Without -startdate keytool starts validity now.
        if (startDate != null) {
            generate.addAll(List.of("-startdate", startDate));
        }
        run(generate);
        // -rfc writes the certificate in PEM form; the keystore is deleted afterwards.
        run(List.of(keytool, "-exportcert", "-rfc", "-alias", "test", "-keystore", keyStore.toString(),
            "-storepass", "changeit", "-file", pem.toString()));
        Files.delete(keyStore);
        return pem;
    }

    private static void run(List<String> command) throws Exception {
        // Error output is merged into the output stream, and all of it is read before waitFor, so
        // the process cannot stall on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // On a non-zero exit the command line and its output go into the exception message.
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
    }

    /**
     * Answers password prompts from a queue (null for a cancel), else with DEFAULT_PASSWORD, and
     * records each prompt as "title|message|confirm".
     */
    public static final class ScriptedSecurity implements UIServiceSecurity {
        public static final String DEFAULT_PASSWORD = "test-master";
        /**
         * A LinkedList accepts null entries, which stand for a cancel.
         */
        public final LinkedList<String> answers = new LinkedList<>();
        public final List<String> prompts = new ArrayList<>();

        @Override
        public synchronized String askForPassword(DBPProject project, String title, String message, String hint, boolean confirm) {
            // The hint and project are not recorded.
            prompts.add(title + "|" + message + "|" + confirm);
            return answers.isEmpty() ? DEFAULT_PASSWORD : answers.removeFirst();
        }

        public synchronized void reset() {
            answers.clear();
            prompts.clear();
        }
    }
}
