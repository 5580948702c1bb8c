/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.model.impl.app;

import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.secret.DBSSecretController;

/**
 * The session of the local user in one workspace.
 */
public abstract class LocalWorkspaceSession {
    protected LocalWorkspaceSession(DBPWorkspace workspace) {
    }

    public abstract DBSSecretController getSecretController();
}
