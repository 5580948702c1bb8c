/*
 * Chooses and persists which Eclipse secure-storage password provider is active. The choice lives
 * in two places: the disabledProviders list in the equinox security plugin's configuration-scope
 * preferences, which leaves only the chosen provider enabled, and the preferred-password-provider
 * global setting. initializePasswordProviders reads both, corrects empty, legacy or unknown
 * choices, and writes them back through setPreferredProvider. loadPasswordProviderSettings derives
 * the active provider from the disabled list. On Linux the legacy JNA keystore extension is
 * removed from the registry and skipped in provider lookups.
 */
package com.renritor.model.security;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.internal.security.storage.PasswordProviderSelector;
import org.eclipse.equinox.internal.security.storage.friends.InternalExchangeUtils;
import org.eclipse.equinox.internal.security.storage.friends.PasswordProviderDescription;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.security.DBSecurityUtils;
import org.jkiss.dbeaver.registry.settings.GlobalSettings;
import org.jkiss.utils.BeanUtils;
import org.jkiss.utils.CommonUtils;
import org.osgi.service.prefs.BackingStoreException;

@SuppressWarnings({"restriction", "UnstableApiUsage"})
public class PasswordProviderUtils {
    // Last-resort provider id, used when no native OS provider exists or when neither the
    // preferred nor the default id matches an installed provider.
    public static final String DBEAVER_MASTER_PASSWORD_PROVIDER_ID = "com.renritor.app.advanced.dbeaverpasswordprovider";
    public static final String PREFERRED_PASSWORD_PROVIDER_PROP = "preferred-password-provider";
    public static final String ECLIPSE_SECURITY_PLUGIN = "org.eclipse.equinox.security";
    public static final String ENV_VAR_PASSWORD = "DBEAVER_MASTER_PASSWORD";

    private static final Log log = Log.getLog(PasswordProviderUtils.class);

    // Disables every installed provider except the selected one. Example: with installed providers
    // a, b and c and b selected, the stored value is "a,c", plus the lowercased legacy JNA id on
    // Linux. A failed flush is only logged, and the global preferred id is still written.
    public static void setPreferredProvider(PasswordProviderDescription selectedProvider) {
        List<PasswordProviderDescription> allProviders = findPasswordProviders();
        StringJoiner disabledModules = new StringJoiner(",");
        for (PasswordProviderDescription item : allProviders) {
            if (!item.getId().equals(selectedProvider.getId())) {
                disabledModules.add(item.getId());
            }
        }
        if ("linux".equals(Platform.getOS())) {
            // Always disable the legacy JNA keystore on Linux
            disabledModules.add("org.eclipse.equinox.security.LinuxKeystoreIntegrationJNA".toLowerCase(Locale.ROOT));
        }

        // Clear secure storage cache with previous password provider
        PasswordProviderSelector.getInstance().clearCaches();
        IEclipsePreferences node = getSecurityPreferences();
        node.put("org.eclipse.equinox.security.preferences.disabledProviders", disabledModules.toString());
        try {
            node.flush();
        } catch (BackingStoreException e) {
            log.error("Password providers config save error", e);
        }

        GlobalSettings globalSettings = GlobalSettings.getInstance();
        globalSettings.setGlobalProperty(PREFERRED_PASSWORD_PROVIDER_PROP, selectedProvider.getId());
    }

    public static IEclipsePreferences getSecurityPreferences() {
        return ConfigurationScope.INSTANCE.getNode(ECLIPSE_SECURITY_PLUGIN);
    }

    public static Set<String> getDisabledModules() {
        String savedValue = getSecurityPreferences().get("org.eclipse.equinox.security.preferences.disabledProviders", "");
        return Set.of(savedValue.split(","));
    }

    // The legacy Linux extension is removed first so it cannot appear in the results. The selected
    // provider is the enabled one with the highest priority, and ties keep the first one found
    // because the comparison is strict. Example: priorities 9 (disabled), 4 and 4 select the first
    // priority-4 provider. The returned list also holds disabled providers, and the selection is
    // null when all of them are disabled.
    public static PasswordProvidersInfo loadPasswordProviderSettings() {
        disableLegacyLinuxExtension();

        Set<String> disabledModules = getDisabledModules();
        int selectedProviderPriority = Integer.MIN_VALUE;
        List<PasswordProviderDescription> passwordProviders = new ArrayList<>();
        PasswordProviderDescription selectedProvider = null;
        for (PasswordProviderDescription provider : findPasswordProviders()) {
            passwordProviders.add(provider);
            if (!disabledModules.contains(provider.getId())) {
                if (provider.getPriority() > selectedProviderPriority) {
                    selectedProviderPriority = provider.getPriority();
                    selectedProvider = provider;
                }
            }
        }
        return new PasswordProvidersInfo(passwordProviders, selectedProvider);
    }

    // Outside Linux this delegates directly. On Linux it walks the secureStorage extension point
    // itself, skips extensions without an id as well as the legacy JNA one, and collects providers
    // per lowercased extension id. It returns an empty list when there is no registry or extension
    // point.
    private static List<PasswordProviderDescription> findPasswordProviders() {
        if (!"linux".equals(Platform.getOS())) {
            return InternalExchangeUtils.passwordProvidersFind();
        }
        // Same as InternalExchangeUtils.passwordProvidersFind() but skipping the legacy JNA extension

        final IExtensionRegistry registry = RegistryFactory.getRegistry();
        final IExtensionPoint point = registry == null ? null : registry.getExtensionPoint("org.eclipse.equinox.security.secureStorage"); //$NON-NLS-1$
        if (point == null)
            return List.of();

        List<PasswordProviderDescription> providers = new ArrayList<>();
        final IExtension[] extensions = point.getExtensions();
        for (IExtension extension : extensions) {
            String id = extension.getUniqueIdentifier();
            if (id == null || isLegacyLinuxProvider(id))
                continue;

            providers.addAll(InternalExchangeUtils.passwordProvidersFind(id.toLowerCase(Locale.ROOT)));
        }
        return providers;
    }

    // Returns without running the callback when there is no default storage location. Otherwise it
    // clears and removes the default node and deletes the storage. getDefault is then called again
    // so the passwordWasCleared flag goes into the fresh storage, unencrypted as the false
    // argument asks. The callback runs even if saving the flag fails.
    public static void deleteDefaultStorage(Runnable callback) {
        // Delete old storage.
        URL location = InternalExchangeUtils.defaultStorageLocation();
        if (location == null)
            return;

        ISecurePreferences defaultStorage = SecurePreferencesFactory.getDefault();
        defaultStorage.clear();
        defaultStorage.removeNode();
        InternalExchangeUtils.defaultStorageDelete();

        try {
            // Save the info that password was cleared
            SecurePreferencesFactory.getDefault().putBoolean("passwordWasCleared", true, false);
        } catch (StorageException e) {
            log.error("Error saving password was cleared flag", e);
        }
        callback.run();
    }

    public static void resetPasswordProviders() {
        InternalExchangeUtils.passwordProvidersReset();
    }

    // True only when the selected provider has password recovery questions stored under the
    // default secure-storage root.
    public static boolean hasHints(PasswordProviderDescription selectedPasswordProvider) {
        if (selectedPasswordProvider == null) {
            return false;
        }

        String moduleID = selectedPasswordProvider.getId();
        ISecurePreferences rootNode = SecurePreferencesFactory.getDefault();
        String[] questions = InternalExchangeUtils.getPasswordRecoveryQuestions(rootNode, moduleID);
        return questions.length > 0;
    }

    // The native OS provider is the default, or the built-in fallback id when none is found. That
    // default is forced only when the secure storage looks new.
    public static void initializePasswordProviders() {
        disableLegacyLinuxExtension();

        String nativeProviderId = DBSecurityUtils.findNativeOSProvider();
        initializePasswordProviders(
            nativeProviderId == null ? DBEAVER_MASTER_PASSWORD_PROVIDER_ID : nativeProviderId,
            isNewSecureStorage());
    }

    // Removing the extension needs the registry's own token, which is read from its masterToken
    // field through BeanUtils.getFieldValue. Any Throwable raised here is logged and the extension
    // stays loaded.
    public static void disableLegacyLinuxExtension() {
        if (!"linux".equals(Platform.getOS())) {
            return;
        }
        // Remove extension to ensure it won't be loaded during any secret manager action
        IExtensionRegistry registry = RegistryFactory.getRegistry();
        if (registry == null) {
            return;
        }
        IExtension extension = registry.getExtension("org.eclipse.equinox.security.LinuxKeystoreIntegrationJNA");
        if (extension != null) {
            try {
                registry.removeExtension(extension, BeanUtils.getFieldValue(registry, "masterToken"));
            } catch (Throwable e) {
                log.error("Cannot disable legacy Linux secure-storage provider", e);
            }
        }
    }

    // A null default storage counts as not new.
    private static boolean isNewSecureStorage() {
        if (getSecurityPreferences().get("org.eclipse.equinox.security.preferences.disabledProviders", null) != null) {
            // Something has already been written to the security preferences, so it isn't the first time.
            return false;
        }

        final ISecurePreferences storage = SecurePreferencesFactory.getDefault();
        // Secure storage is new if its verification subtree has no keys
        return storage != null && storage.node("/org.eclipse.equinox.secure.storage/verification").keys().length == 0; //$NON-NLS-1$
    }

    // Only on macOS, and matches by suffix ignoring case: an id such as a.b.OSXKeystoreIntegration
    // qualifies.
    public static boolean isLegacyMacOSProvider(String providerId) {
        return
            "macosx".equals(Platform.getOS()) &&
            providerId != null && providerId.toLowerCase(Locale.ROOT).endsWith(".osxkeystoreintegration");
    }

    // Only on Linux, and needs an exact match of the JNA keystore id ignoring case.
    public static boolean isLegacyLinuxProvider(String providerId) {
        return
            "linux".equals(Platform.getOS()) &&
            providerId != null && providerId.equalsIgnoreCase("org.eclipse.equinox.security.LinuxKeystoreIntegrationJNA");
    }

    public static String getPreferredPasswordProviderId() {
        GlobalSettings globalSettings = GlobalSettings.getInstance();
        return globalSettings.getGlobalProperty(PREFERRED_PASSWORD_PROVIDER_PROP);
    }

    // Each step can replace prefProviderId and set forceUpdate. An empty saved preference becomes
    // the default (when forceUseDefault is set) or else the currently selected provider. A legacy
    // macOS id becomes the default. On Linux, the legacy JNA id, or the keyring id when there is
    // no native provider, becomes the native id or the built-in fallback.
    public static void initializePasswordProviders(String defaultProviderId, boolean forceUseDefault) {
        String prefProviderId = getPreferredPasswordProviderId();
        PasswordProvidersInfo passwordProvidersInfo = loadPasswordProviderSettings();
        boolean forceUpdate = false;
        String unavailableLinuxProviderId = null;

        if (CommonUtils.isEmpty(prefProviderId)) {
            // Preferred provider is not set - initialize it
            forceUpdate = true;
            if (passwordProvidersInfo.selectedProvider() != null) {
                // Has something selected
                if (forceUseDefault) {
                    prefProviderId = defaultProviderId;
                } else {
                    prefProviderId = passwordProvidersInfo.selectedProvider().getId();
                }
            } else {
                // Nothing is selected - use default
                prefProviderId = defaultProviderId;
                log.debug("No preferred password provider. Use default to '" + prefProviderId + "'");
            }
        }
        if (isLegacyMacOSProvider(prefProviderId)) {
            // Replace the legacy macOS keystore provider with the default one
            prefProviderId = defaultProviderId;
            forceUpdate = true;
        }
        if (
            "linux".equals(Platform.getOS()) &&
            (isLegacyLinuxProvider(prefProviderId) || "org.jkiss.dbeaver.model.security.LinuxSecureStorageKeyring".equalsIgnoreCase(prefProviderId))) {
            String nativeProviderId = DBSecurityUtils.findNativeOSProvider();
            // The keyring id is kept when a native provider exists. Example: a saved keyring id
            // with no native provider switches to the built-in fallback but remembers the keyring
            // id.
            if (isLegacyLinuxProvider(prefProviderId) || nativeProviderId == null) {
                if (nativeProviderId == null) {
                    // Native is not available.
                    // Remember the unavailable preferred provider
                    unavailableLinuxProviderId = prefProviderId;
                }
                prefProviderId = (nativeProviderId == null) ? DBEAVER_MASTER_PASSWORD_PROVIDER_ID : nativeProviderId;
                forceUpdate = true;
            }
        }
        // An unknown id falls back to defaultProviderId and then to the built-in fallback. Lookups
        // ignore case, and the id stored afterwards uses the provider's own spelling.
        PasswordProviderDescription prefProvider = findPasswordProvider(passwordProvidersInfo, prefProviderId);
        if (prefProvider == null) {
            // No such provider - try to fallback to default
            prefProvider = findPasswordProvider(passwordProvidersInfo, defaultProviderId);
            if (prefProvider == null) {
                prefProvider = findPasswordProvider(passwordProvidersInfo, DBEAVER_MASTER_PASSWORD_PROVIDER_ID);
            }
            forceUpdate = true;
        }
        if (prefProvider != null) {
            prefProviderId = prefProvider.getId();
            // Writes happen only when a step forced them or when the chosen provider differs from
            // the one the disabled list currently leaves active, so an already consistent state
            // causes no writes.
            if (forceUpdate ||
                (passwordProvidersInfo.selectedProvider() == null ||
                 !CommonUtils.equalObjects(
                     prefProviderId,
                     passwordProvidersInfo.selectedProvider().getId()))) {
                log.debug("Switching preferred password provider to '" + prefProviderId + "'");
                setPreferredProvider(prefProvider);
                GlobalSettings globalSettings = GlobalSettings.getInstance();
                // Runs after setPreferredProvider and overrides the id that call stored. When the
                // Linux keyring was unavailable, the global setting keeps the keyring id while the
                // fallback provider is enabled, so the Linux check runs again on the next start.
                globalSettings.setGlobalProperty(PREFERRED_PASSWORD_PROVIDER_PROP,
                    unavailableLinuxProviderId == null ? prefProviderId : unavailableLinuxProviderId);
            }
        } else {
            log.error("No available password provider found");
        }
    }

    // Returns the first provider whose id equals providerId ignoring case, or null when none
    // matches, which includes a null providerId.
    private static PasswordProviderDescription findPasswordProvider(PasswordProvidersInfo providers, String providerId) {
        return providers.providers()
            .stream()
            .filter(provider -> provider.getId().equalsIgnoreCase(providerId))
            .findFirst()
            .orElse(null);
    }
}
