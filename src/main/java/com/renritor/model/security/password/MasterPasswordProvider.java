package com.renritor.model.security.password;

import javax.crypto.spec.PBEKeySpec;

import org.eclipse.equinox.security.storage.provider.IPreferencesContainer;
import org.eclipse.equinox.security.storage.provider.PasswordProvider;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.ui.UIServiceSecurity;

/**
 * Asks the user for the master password that secure storage is encrypted with.
 */
public class MasterPasswordProvider extends PasswordProvider {

    /**
     * Returns null, so that nothing is stored or read, when there is no security UI service or
     * the user cancels. A new password is asked for with confirmation.
     */
    @Override
    public PBEKeySpec getPassword(IPreferencesContainer container, int passwordType) {
        UIServiceSecurity serviceSecurity = DBWorkbench.getService(UIServiceSecurity.class);
        if (serviceSecurity == null) {
            return null;
        }
        boolean newPassword = (passwordType & (CREATE_NEW_PASSWORD | PASSWORD_CHANGE)) != 0;
        String password = serviceSecurity.askForPassword(null, "Master password",
            newPassword ? "Create a new master password" : "Enter the master password", null, newPassword);
        return password == null ? null : new PBEKeySpec(password.toCharArray());
    }
}
