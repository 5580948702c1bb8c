/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.model.impl.app;

import java.io.IOException;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.secret.DBSSecretController;

/**
 * Keeps secrets encrypted in Equinox's default secure storage, which encrypts through the
 * password provider selected there.
 */
public class SecurePreferencesSecretController implements DBSSecretController {
    public static final SecurePreferencesSecretController INSTANCE = new SecurePreferencesSecretController();
    private static final String SECRETS_NODE = "secrets";

    private SecurePreferencesSecretController() {
    }

    @Override
    public String getPrivateSecretValue(String key) throws DBException {
        try {
            return SecurePreferencesFactory.getDefault().node(SECRETS_NODE).get(key, null);
        } catch (StorageException e) {
            throw new DBException("Cannot read secret '" + key + "'", e);
        }
    }

    @Override
    public void setPrivateSecretValue(String key, String value) throws DBException {
        ISecurePreferences root = SecurePreferencesFactory.getDefault();
        try {
            root.node(SECRETS_NODE).put(key, value, true);
            root.flush();
        } catch (StorageException | IOException e) {
            throw new DBException("Cannot save secret '" + key + "'", e);
        }
    }
}
