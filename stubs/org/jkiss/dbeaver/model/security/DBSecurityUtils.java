/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.model.security;

import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.internal.security.storage.friends.InternalExchangeUtils;

@SuppressWarnings("restriction")
public class DBSecurityUtils {
    // Equinox's own secure-storage providers that keep the password in the OS key store.
    private static final Map<String, String> NATIVE_PROVIDERS = Map.of(
        Platform.OS_WIN32, "org.eclipse.equinox.security.windowspasswordprovider64bit",
        Platform.OS_MACOSX, "org.eclipse.equinox.security.osxkeystoreintegration",
        Platform.OS_LINUX, "org.eclipse.equinox.security.linuxkeystoreintegration");

    /**
     * The id of this OS's native provider when it is installed and valid here, else null.
     */
    public static String findNativeOSProvider() {
        String id = NATIVE_PROVIDERS.get(Platform.getOS());
        if (id == null || InternalExchangeUtils.passwordProvidersFind(id).isEmpty()) {
            return null;
        }
        return id;
    }
}
