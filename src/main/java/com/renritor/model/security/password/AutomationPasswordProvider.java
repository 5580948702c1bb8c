/*
 * Supplies a secure-storage master password from the environment, for unattended runs. It first
 * reads a variable holding the password itself, then falls back to a variable naming a file whose
 * contents are the password. getPassword returns null when neither yields a non-empty value, and
 * isValid reuses that result to report whether the provider can be used.
 */
package com.renritor.model.security.password;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.spec.PBEKeySpec;

import org.eclipse.equinox.internal.security.storage.provider.IValidatingPasswordProvider;
import org.eclipse.equinox.security.storage.provider.IPreferencesContainer;
import org.eclipse.equinox.security.storage.provider.PasswordProvider;
import org.jkiss.dbeaver.Log;
import org.jkiss.utils.CommonUtils;

import com.renritor.model.security.PasswordProviderUtils;

public class AutomationPasswordProvider extends PasswordProvider implements IValidatingPasswordProvider {

    private static final Log log = Log.getLog(AutomationPasswordProvider.class);
    public static final String ID = "com.renritor.security.AutomationPasswordProvider";
    private static final String ENV_VAR_PASSWORD_PATH = "DBEAVER_MASTER_PASSWORD_PATH";

    @Override
    public PBEKeySpec getPassword(IPreferencesContainer container, int passwordType) {
        String password = System.getenv(PasswordProviderUtils.ENV_VAR_PASSWORD);
        if (CommonUtils.isEmpty(password)) {
            String passwordPath = System.getenv(ENV_VAR_PASSWORD_PATH);
            if (!CommonUtils.isEmpty(passwordPath)) {
                try {
                    // The whole file becomes the password, trailing newline included; a read
                    // failure is logged and leaves the password empty.
                    password = Files.readString(Path.of(passwordPath));
                } catch (Exception e) {
                    log.error("Cannot read the master password from " + passwordPath, e);
                }
            }
        }

        // Catches a failed read and an empty file alike, so callers get null rather than an empty
        // key.
        if (CommonUtils.isEmpty(password)) {
            return null;
        }
        return new PBEKeySpec(password.toCharArray());
    }

    @Override
    public boolean isValid() {
        // getPassword ignores its arguments, so null and 0 suffice.
        PBEKeySpec password = getPassword(null, 0);
        if (password == null) {
            log.debug("Automation password provider is disabled." +
                " Set variable " + PasswordProviderUtils.ENV_VAR_PASSWORD + " or " + ENV_VAR_PASSWORD_PATH +
                " to enable it"
            );
        }
        return password != null;
    }
}
