/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

public class ModelPreferences {
    public static final String PLUGIN_ID = "org.jkiss.dbeaver.model";

    /**
     * The model preferences of the running workspace (the Equinox instance scope), kept across
     * restarts.
     */
    public static DBPPreferenceStore getPreferences() {
        return new DBPPreferenceStore(InstanceScope.INSTANCE.getNode(PLUGIN_ID));
    }
}
