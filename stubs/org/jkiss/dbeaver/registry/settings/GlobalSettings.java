/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.registry.settings;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Properties of the installation, shared by all workspaces: kept in the Equinox configuration
 * area.
 */
public class GlobalSettings {
    private static final GlobalSettings INSTANCE = new GlobalSettings();

    public static GlobalSettings getInstance() {
        return INSTANCE;
    }

    private IEclipsePreferences getNode() {
        return ConfigurationScope.INSTANCE.getNode("org.jkiss.dbeaver.registry.settings");
    }

    public String getGlobalProperty(String name) {
        return getNode().get(name, null);
    }

    public void setGlobalProperty(String name, String value) {
        IEclipsePreferences node = getNode();
        node.put(name, value);
        try {
            node.flush();
        } catch (BackingStoreException e) {
            throw new IllegalStateException("Cannot save global property " + name, e);
        }
    }
}
