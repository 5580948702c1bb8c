/*
 * Collects key store descriptors from the extension point into a map keyed by id, filled once on
 * the first getInstance call. It answers two queries: which stores apply to the running operating
 * system, and which descriptor has a given id.
 */
package com.renritor.model.security.truststore.keystore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.jkiss.dbeaver.utils.RuntimeUtils;

public class KeyStoreRegistry {

    public static final String EXTENSION_ID = "com.renritor.keyStore";
    private static final String KEY_STORE_TAG = "keyStore";
    /**
     * Insertion order is kept, so lists follow registration order. A later descriptor with the
     * same id replaces the earlier one but keeps its position.
     */
    private final Map<String, KeyStoreDescriptor> keyStores = new LinkedHashMap<>();

    private static KeyStoreRegistry instance;

    private KeyStoreRegistry() {
    }

    public synchronized static KeyStoreRegistry getInstance() {
        if (instance == null) {
            instance = new KeyStoreRegistry();
            instance.loadExtensions(Platform.getExtensionRegistry());
        }
        return instance;
    }

    private void loadExtensions(IExtensionRegistry registry) {
        IConfigurationElement[] extElements = registry.getConfigurationElementsFor(EXTENSION_ID);
        for (IConfigurationElement ext : extElements) {
            if (KEY_STORE_TAG.equals(ext.getName())) {
                KeyStoreDescriptor descriptor = new KeyStoreDescriptor(ext);
                keyStores.put(descriptor.getId(), descriptor);
            }
        }
    }

    /**
     * Checks Windows, then macOS, then Linux, and returns only the descriptors that name that
     * platform. Any other OS gets an empty list. Each returned list is unmodifiable.
     */
    public List<KeyStoreDescriptor> getSupportedKeyStores() {
        if (RuntimeUtils.isWindows()) {
            return keyStores.values().stream().filter(KeyStoreDescriptor::isWindows).toList();
        } else if (RuntimeUtils.isMacOS()) {
            return keyStores.values().stream().filter(KeyStoreDescriptor::isMacOs).toList();
        } else if (RuntimeUtils.isLinux()) {
            return keyStores.values().stream().filter(KeyStoreDescriptor::isUnix).toList();
        }
        return List.of();
    }

    /**
     * Returns null for an id that was never registered.
     */
    public KeyStoreDescriptor getKeyStoreById(String id) {
        return keyStores.get(id);
    }

}
