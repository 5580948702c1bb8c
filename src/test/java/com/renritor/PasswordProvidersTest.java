/*
 * Checks how the automation and master password providers feed Equinox secure storage, each test
 * on a storage file of its own that is bound to one provider. The automation provider takes its
 * password from a file named by an environment variable, or from the environment itself in the
 * tagged test. The master password provider asks through the scripted prompt service of TestHost,
 * whose queued answers and recorded prompts the tests set up and check. Before each test the
 * default storage is reset and the password file removed, and resetPasswordProviders is called
 * between writes and reads, so each read or write meets the provider anew.
 */
package com.renritor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renritor.model.security.PasswordProviderUtils;
import com.renritor.model.security.password.AutomationPasswordProvider;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.equinox.security.storage.provider.IProviderHints;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * TestHost starts the framework before the tests; its start returns at once if an earlier test
 * class already did so.
 */
@ExtendWith(TestHost.class)
class PasswordProvidersTest {
    /**
     * Path.of throws NullPointerException on a null, so the class fails to load when this
     * environment variable is unset.
     */
    private static final Path PASSWORD_FILE = Path.of(System.getenv("DBEAVER_MASTER_PASSWORD_PATH"));
    /**
     * Counts opened storages, so two opens within the same nanoTime still get distinct folders.
     */
    private static int storages;

    @BeforeEach
    void newSecureStorage() throws Exception {
        TestHost.newSecureStorage();
        Files.deleteIfExists(PASSWORD_FILE);
    }

    /**
     * A new secure storage file that encrypts through the given provider only.
     */
    private static ISecurePreferences openStorage(String providerId) throws Exception {
        // Example: the third open in a run resolves to target/test-storage/<nanoTime>-2.
        URL location = TestHost.TARGET.resolve("test-storage/" + System.nanoTime() + "-" + storages++).toUri().toURL();
        // The required module hint limits this storage to the given provider's password.
        return SecurePreferencesFactory.open(location, Map.of(IProviderHints.REQUIRED_MODULE_ID, providerId));
    }

    private static String automationPassword() {
        // A null from getPassword would end in a NullPointerException here, so the no-password
        // case below calls getPassword directly.
        return new String(new AutomationPasswordProvider().getPassword(null, 0).getPassword());
    }

    @Test
    void automationPasswordComesFromFileElseNone() throws Exception {
        Files.writeString(PASSWORD_FILE, "file-password");
        assertEquals("file-password", automationPassword());
        ISecurePreferences storage = openStorage(AutomationPasswordProvider.ID);
        storage.put("key", "value", true);
        // The reset comes between the write and the read, so the read that follows is expected to
        // decrypt with the password read from the file again.
        PasswordProviderUtils.resetPasswordProviders();
        assertEquals("value", storage.get("key", null));

        Files.writeString(PASSWORD_FILE, "other-password");
        PasswordProviderUtils.resetPasswordProviders();
        // The value was encrypted under "file-password", so with the file changed the read must
        // fail.
        assertThrows(StorageException.class, () -> storage.get("key", null), "stored under another password");

        Files.delete(PASSWORD_FILE);
        // With no file, the provider is expected to give no password and be invalid, and the
        // encrypting put must then fail without any prompt.
        assertNull(new AutomationPasswordProvider().getPassword(null, 0), "no guessable password");
        assertFalse(new AutomationPasswordProvider().isValid());
        PasswordProviderUtils.resetPasswordProviders();
        assertThrows(StorageException.class, () -> storage.put("other", "value", true), "nothing stored");
        assertEquals(List.of(), TestHost.UI.prompts, "asks nobody");
    }

    @Test
    @Tag("master-password-env")
    void automationPasswordComesFromEnvironment() throws Exception {
        Files.writeString(PASSWORD_FILE, "file-password");
        // The file is written just before, so this asserts that the environment variable's
        // password wins over it.
        assertEquals(System.getenv("DBEAVER_MASTER_PASSWORD"), automationPassword());
        ISecurePreferences storage = openStorage(AutomationPasswordProvider.ID);
        storage.put("key", "value", true);
        PasswordProviderUtils.resetPasswordProviders();
        assertEquals("value", storage.get("key", null));
        assertEquals(List.of(), TestHost.UI.prompts);
    }

    @Test
    void masterPasswordIsAskedForAndConfirmedWhenNew() throws Exception {
        ISecurePreferences storage = openStorage(PasswordProviderUtils.DBEAVER_MASTER_PASSWORD_PROVIDER_ID);
        // Each answer is queued before the call that prompts; an empty queue would answer
        // DEFAULT_PASSWORD, which would not decrypt a value stored under "master-one".
        TestHost.UI.answers.add("master-one");
        storage.put("key", "value", true);
        PasswordProviderUtils.resetPasswordProviders();
        TestHost.UI.answers.add("master-one");
        assertEquals("value", storage.get("key", null));
        // The first prompt creates and asks for confirmation; after the reset the second only asks
        // to enter it.
        assertEquals(List.of("Master password|Create a new master password|true", "Master password|Enter the master password|false"),
            TestHost.UI.prompts);

        PasswordProviderUtils.resetPasswordProviders();
        // A null answer is a cancel.
        TestHost.UI.answers.add(null);
        assertThrows(StorageException.class, () -> storage.get("key", null), "a cancel reads nothing");
        ISecurePreferences cancelled = openStorage(PasswordProviderUtils.DBEAVER_MASTER_PASSWORD_PROVIDER_ID);
        TestHost.UI.answers.add(null);
        cancelled.put("key", "value", true);
        // Only the second put's prompts are kept; it is answered with DEFAULT_PASSWORD from the
        // empty queue, and the assertion expects it to create a password again because the
        // cancelled put left none.
        TestHost.UI.prompts.clear();
        cancelled.put("key", "value", true);
        assertEquals(List.of("Master password|Create a new master password|true"), TestHost.UI.prompts,
            "a cancel creates no master password");
    }
}
