/*
 * Stand-in for the host platform: the host application's part in starting this plug-in. It starts
 * Equinox on a workspace, registers the host's services and starts the application.
 */
package org.jkiss.dbeaver.launcher;

import com.renritor.application.LocalApplicationAdvanced;
import com.renritor.application.LocalWorkspaceSessionAdvanced;
import com.renritor.model.security.PasswordProviderUtils;
import com.renritor.model.security.truststore.LocalTrustStoreController;
import com.renritor.model.security.truststore.TrustStoreController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.util.Map;
import java.util.Objects;

import org.apache.felix.atomos.Atomos;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.equinox.internal.security.storage.friends.PasswordProviderDescription;
import org.jkiss.dbeaver.ModelPreferences;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.runtime.ui.UIServiceSecurity;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

@SuppressWarnings("restriction")
public class Launcher {
    private static final String SECRET_KEY = "launcher-check";

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: Launcher <workspace folder>");
            System.exit(2);
        }
        Framework framework = startFramework(Path.of(args[0]).toAbsolutePath());
        try {
            BundleContext context = framework.getBundleContext();
            LocalApplicationAdvanced application = new LocalApplicationAdvanced();
            context.registerService(DBPPlatform.class, () -> application, null);
            context.registerService(UIServiceSecurity.class, new ConsoleSecurityService(), null);
            application.start();

            DBSSecretController secrets = new LocalWorkspaceSessionAdvanced(new DBPWorkspace() { }).getSecretController();
            secrets.setPrivateSecretValue(SECRET_KEY, "stored by run " + application.getApplicationRunId());
            PasswordProviderDescription provider = PasswordProviderUtils.loadPasswordProviderSettings().selectedProvider();
            String keyStoreId = ModelPreferences.getPreferences().getString(TrustStoreController.PREFERENCE_TRUST_STORE_ID);
            KeyStore trustStore = LocalTrustStoreController.INSTANCE.getTrustStoreInstance(keyStoreId);
            System.out.println("Password provider: " + (provider == null ? "none" : provider.getId()));
            System.out.println("Trust store: " + System.getProperty("javax.net.ssl.trustStore")
                + " (" + keyStoreId + ", " + trustStore.size() + " certificates)");
            System.out.println("Secret read back: " + secrets.getPrivateSecretValue(SECRET_KEY));
        } finally {
            framework.stop();
            framework.waitForStop(0);
        }
    }

    /**
     * Starts Equinox with every bundle on the class path, the workspace as instance area and the
     * configuration area in the user's home, and registers BouncyCastle.
     */
    public static Framework startFramework(Path workspace) throws Exception {
        Path configuration = Path.of(System.getProperty("user.home"), ".renritor", "configuration");
        Framework framework = Atomos.newAtomos().newFramework(Map.of(
            "osgi.instance.area", workspace.toUri().toString(),
            "osgi.configuration.area", configuration.toUri().toString()));
        framework.start();
        Security.addProvider(new BouncyCastleProvider());
        return framework;
    }

    /**
     * Prints the prompt and reads the answer from standard input; null at the end of input.
     */
    private static class ConsoleSecurityService implements UIServiceSecurity {
        private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

        @Override
        public String askForPassword(DBPProject project, String title, String message, String hint, boolean confirm) {
            try {
                System.out.print(title + ". " + message + ": ");
                System.out.flush();
                String password = in.readLine();
                if (password == null || !confirm) {
                    return password;
                }
                System.out.print("Confirm the password: ");
                System.out.flush();
                if (Objects.equals(password, in.readLine())) {
                    return password;
                }
                System.out.println("The passwords do not match.");
                return null;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
