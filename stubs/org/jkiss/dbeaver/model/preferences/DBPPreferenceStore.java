/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.model.preferences;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Preference values over an Eclipse preference node; each change is saved at once.
 */
public class DBPPreferenceStore {
    private final IEclipsePreferences node;

    public DBPPreferenceStore(IEclipsePreferences node) {
        this.node = node;
    }

    public String getString(String name) {
        return node.get(name, null);
    }

    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(getString(name));
    }

    public void setValue(String name, String value) {
        node.put(name, value);
        try {
            node.flush();
        } catch (BackingStoreException e) {
            throw new IllegalStateException("Cannot save preference " + name, e);
        }
    }
}
