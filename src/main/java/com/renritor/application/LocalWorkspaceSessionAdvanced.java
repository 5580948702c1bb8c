/*
 * Supplies a local workspace session that behaves like its parent except for secret storage:
 * getSecretController always returns the shared SecurePreferencesSecretController instance.
 */
package com.renritor.application;

import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.impl.app.LocalWorkspaceSession;
import org.jkiss.dbeaver.model.impl.app.SecurePreferencesSecretController;
import org.jkiss.dbeaver.model.secret.DBSSecretController;

public class LocalWorkspaceSessionAdvanced extends LocalWorkspaceSession {
    public LocalWorkspaceSessionAdvanced(DBPWorkspace workspace) {
        super(workspace);
    }

    @Override
    public DBSSecretController getSecretController() {
        return SecurePreferencesSecretController.INSTANCE;
    }

}
