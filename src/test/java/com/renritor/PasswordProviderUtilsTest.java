/*
 * Tests how PasswordProviderUtils selects, saves, resets and disables the Equinox secure-storage
 * password providers. Before each test, secure storage is renewed and the file named by
 * DBEAVER_MASTER_PASSWORD_PATH gets a fixed password, so the automation provider can open storage
 * without a prompt. Selections are read back through loadPasswordProviderSettings, the saved
 * choice through getPreferredPasswordProviderId, and prompts are counted on TestHost.UI. The
 * expectations follow the installed providers here, which are the master-password provider and the
 * automation provider.
 */
package com.renritor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.model.security.PasswordProviderUtils;
import com.renritor.model.security.password.AutomationPasswordProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.equinox.internal.security.storage.friends.InternalExchangeUtils;
import org.eclipse.equinox.internal.security.storage.friends.PasswordProviderDescription;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.jkiss.dbeaver.registry.settings.GlobalSettings;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(TestHost.class)
@SuppressWarnings("restriction")
class PasswordProviderUtilsTest {
    private static final String MASTER = PasswordProviderUtils.DBEAVER_MASTER_PASSWORD_PROVIDER_ID;
    /**
     * Lower-cased to match the ids reported by the provider descriptions.
     */
    private static final String AUTOMATION = AutomationPasswordProvider.ID.toLowerCase(Locale.ROOT);
    private static final String LEGACY_JNA = "org.eclipse.equinox.security.LinuxKeystoreIntegrationJNA";
    private static final String LEGACY_KEYRING = "org.jkiss.dbeaver.model.security.LinuxSecureStorageKeyring";

    @BeforeEach
    void newSecureStorage() throws Exception {
        TestHost.newSecureStorage();
        // The test expects the automation provider to read its password from this file, which is
        // why it encrypts storage below without any prompt.
        Files.writeString(Path.of(System.getenv("DBEAVER_MASTER_PASSWORD_PATH")), "automation-password");
    }

    /**
     * Null means no provider can be selected, as the end of preferredProviderEncryptsSecureStorage
     * checks.
     */
    private static String selectedId() {
        PasswordProviderDescription selected = PasswordProviderUtils.loadPasswordProviderSettings().selectedProvider();
        return selected == null ? null : selected.getId();
    }

    /**
     * Throws when the id is not an installed provider, so the test fails at that point.
     */
    private static PasswordProviderDescription provider(String id) {
        return PasswordProviderUtils.loadPasswordProviderSettings().providers().stream()
            .filter(provider -> provider.getId().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void startUpPrefersMasterPasswordOnNewStorageAndKeepsLaterChoice() {
        PasswordProviderUtils.initializePasswordProviders();

        // The first start on new storage disables the automation module and the legacy JNA
        // keystore, then selects and saves the master password.
        assertEquals(Set.of(AUTOMATION, LEGACY_JNA.toLowerCase(Locale.ROOT)), PasswordProviderUtils.getDisabledModules());
        assertEquals(MASTER, PasswordProviderUtils.getPreferredPasswordProviderId());
        assertEquals(MASTER, selectedId());

        PasswordProviderUtils.setPreferredProvider(provider(AUTOMATION));
        // Once a choice is saved, a later start keeps it instead of going back to the master
        // password.
        PasswordProviderUtils.initializePasswordProviders();
        assertEquals(AUTOMATION, selectedId(), "a second start changes nothing");
    }

    @Test
    void startUpTakesGivenDefault() {
        // Here the given default is both selected and saved as the preferred id.
        PasswordProviderUtils.initializePasswordProviders(AutomationPasswordProvider.ID, true);

        assertEquals(AUTOMATION, selectedId());
        assertEquals(AUTOMATION, PasswordProviderUtils.getPreferredPasswordProviderId());
    }

    @Test
    void savedIdOfMissingProviderFallsBack() {
        GlobalSettings.getInstance().setGlobalProperty(PasswordProviderUtils.PREFERRED_PASSWORD_PROVIDER_PROP, "com.example.missing");
        // A saved id that names a missing provider is passed over in favour of the given default.
        PasswordProviderUtils.initializePasswordProviders(AutomationPasswordProvider.ID, false);
        assertEquals(AUTOMATION, selectedId(), "the default");

        GlobalSettings.getInstance().setGlobalProperty(PasswordProviderUtils.PREFERRED_PASSWORD_PROVIDER_PROP, "com.example.missing");
        // When the default is missing too, the master password is selected, and its id replaces
        // the saved one.
        PasswordProviderUtils.initializePasswordProviders("com.example.missing.default", false);
        assertEquals(MASTER, selectedId(), "neither the saved nor the default one is installed");
        assertEquals(MASTER, PasswordProviderUtils.getPreferredPasswordProviderId());
    }

    @Test
    void legacyLinuxKeyringSelectsMasterPasswordAndKeepsSavedId() {
        GlobalSettings.getInstance().setGlobalProperty(PasswordProviderUtils.PREFERRED_PASSWORD_PROVIDER_PROP, LEGACY_KEYRING);

        // A saved legacy Linux keyring id stays saved as preferred, but the master password is
        // what gets selected.
        PasswordProviderUtils.initializePasswordProviders();

        assertEquals(MASTER, selectedId());
        assertEquals(LEGACY_KEYRING, PasswordProviderUtils.getPreferredPasswordProviderId());
    }

    @Test
    void preferredProviderEncryptsSecureStorage() throws Exception {
        // Without initialization both installed providers are enabled, and the master password is
        // selected because it has the higher priority.
        assertEquals(Set.of(AUTOMATION, MASTER), Set.copyOf(PasswordProviderUtils.loadPasswordProviderSettings().providers()
            .stream().map(PasswordProviderDescription::getId).toList()));
        assertEquals(MASTER, selectedId(), "the highest priority");

        PasswordProviderUtils.setPreferredProvider(provider(AUTOMATION));
        assertEquals(AUTOMATION, selectedId());
        assertEquals(AUTOMATION, PasswordProviderUtils.getPreferredPasswordProviderId());

        ISecurePreferences storage = SecurePreferencesFactory.getDefault();
        // The encrypted write is flushed so the storage file can be read. The automation id is
        // expected in it, and no prompt is shown.
        storage.node("test").put("key", "value", true);
        storage.flush();
        assertTrue(Files.readString(Path.of(InternalExchangeUtils.defaultStorageLocation().toURI())).contains(AUTOMATION));
        assertEquals(0, TestHost.UI.prompts.size());

        // Listing both ids in the disabled-providers preference leaves no provider to select.
        PasswordProviderUtils.getSecurityPreferences().put("org.eclipse.equinox.security.preferences.disabledProviders", AUTOMATION + "," + MASTER);
        assertNull(selectedId(), "all are disabled");
    }

    @Test
    void hintsResetAndDeleteOfDefaultStorage() throws Exception {
        // Neither null nor the master-password provider reports hints.
        assertFalse(PasswordProviderUtils.hasHints(null));
        assertFalse(PasswordProviderUtils.hasHints(provider(MASTER)));

        PasswordProviderUtils.initializePasswordProviders();
        ISecurePreferences storage = SecurePreferencesFactory.getDefault();
        storage.node("test").put("key", "value", true);
        assertEquals("value", storage.node("test").get("key", null));
        // The first encrypted write asks once for the master password.
        assertEquals(1, TestHost.UI.prompts.size());
        // Resetting drops the remembered password: the value can still be read, but reading it
        // prompts again.
        PasswordProviderUtils.resetPasswordProviders();
        assertEquals("value", storage.node("test").get("key", null));
        assertEquals(2, TestHost.UI.prompts.size(), "asked again after the reset");

        AtomicBoolean callbackRan = new AtomicBoolean();
        // Deleting the default storage runs the callback, removes stored values, and sets
        // passwordWasCleared in the storage that replaces it.
        PasswordProviderUtils.deleteDefaultStorage(() -> callbackRan.set(true));

        assertTrue(callbackRan.get());
        assertNull(SecurePreferencesFactory.getDefault().node("test").get("key", null));
        assertTrue(SecurePreferencesFactory.getDefault().getBoolean("passwordWasCleared", false));
    }

    @Test
    void disabledModulesAndLegacyIdsOnThisOs() {
        // Before initialization the set holds one empty entry rather than any module id.
        assertEquals(Set.of(""), PasswordProviderUtils.getDisabledModules());
        // Only the lower-cased JNA id counts as a legacy Linux provider; the keyring id does not,
        // and the macOS keystore id is not flagged either.
        assertTrue(PasswordProviderUtils.isLegacyLinuxProvider(LEGACY_JNA.toLowerCase(Locale.ROOT)));
        assertFalse(PasswordProviderUtils.isLegacyLinuxProvider(LEGACY_KEYRING));
        assertFalse(PasswordProviderUtils.isLegacyMacOSProvider("org.eclipse.equinox.security.osxkeystoreintegration"));
    }
}
