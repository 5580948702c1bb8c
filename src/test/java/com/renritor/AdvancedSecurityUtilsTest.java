/*
 * Tests AdvancedSecurityUtils and LocalProjectAdvanced against project folders that are rebuilt
 * before each test. A protected project is made by encrypting a fixed JSON body into
 * credentials-config.json in its metadata folder, using a key derived from a password, so a key
 * counts as right when it decrypts that file. Password prompts go through TestHost.UI: queued
 * answers are used in order, and each prompt is recorded as a 'title|message|false' string. The
 * last test checks that separate workspace sessions share one secret controller, which writes to
 * the Equinox default secure storage in encrypted form.
 */
package com.renritor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.application.LocalProjectAdvanced;
import com.renritor.application.LocalWorkspaceSessionAdvanced;
import com.renritor.model.security.AdvancedSecurityUtils;
import com.renritor.model.security.PasswordProviderUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;

import org.eclipse.equinox.internal.security.storage.friends.InternalExchangeUtils;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.impl.app.DefaultValueEncryptor;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(TestHost.class)
@SuppressWarnings("restriction")
class AdvancedSecurityUtilsTest {
    /**
     * Every test project lives under this folder, which is deleted before each test so that no
     * project files carry over.
     */
    private static final Path PROJECTS = TestHost.TARGET.resolve("test-projects");
    private static final byte[] CREDENTIALS = "{\"secret\":\"value\"}".getBytes(StandardCharsets.UTF_8);

    @BeforeEach
    void newSecureStorage() throws Exception {
        // Fresh secure storage for each test keeps prompt counts and stored secrets independent of
        // test order.
        TestHost.newSecureStorage();
        TestHost.delete(PROJECTS);
    }

    private static LocalProjectAdvanced protectedProject(String name, String password) throws Exception {
        LocalProjectAdvanced project = new LocalProjectAdvanced(PROJECTS.resolve(name));
        // Uses the same password-to-key derivation that the tests later pass to isValidSecretKey,
        // so only the password given here unlocks the project.
        byte[] encrypted = new DefaultValueEncryptor(DefaultValueEncryptor.makeSecretKeyFromPassword(password)).encryptValue(CREDENTIALS);
        // getMetadataFolder(true) creates the metadata folder before the write; with false, as
        // later in this file, the folder is only resolved.
        Files.write(project.getMetadataFolder(true).resolve("credentials-config.json"), encrypted);
        return project;
    }

    @Test
    void acquireSecretKeyAsksUntilRightPassword() throws Exception {
        LocalProjectAdvanced project = protectedProject("sales", "right");
        // The first prompt is answered with the wrong password and the retry with the right one,
        // so acquireSecretKey has to loop once.
        TestHost.UI.answers.addAll(List.of("wrong", "right"));

        SecretKey key = AdvancedSecurityUtils.acquireSecretKey(project);

        byte[] encrypted = Files.readAllBytes(project.getMetadataFolder(false).resolve("credentials-config.json"));
        // The returned key is shown to be right by decrypting the file back to the original bytes.
        assertArrayEquals(CREDENTIALS, new DefaultValueEncryptor(key).decryptValue(encrypted));
        // Two prompts in total: the first names the project, and the second reports the failed
        // attempt.
        assertEquals(List.of("Project 'sales' password|Project: sales|false",
            "Project 'sales' password|Incorrect password. Try again|false"), TestHost.UI.prompts);

        // A null answer cancels the prompt, and acquireSecretKey then gives null instead of asking
        // again.
        TestHost.UI.answers.add(null);
        assertNull(AdvancedSecurityUtils.acquireSecretKey(project), "cancelled");
        // With the security UI service unregistered there is no way to ask, so null is expected;
        // the finally block registers it again for later tests.
        TestHost.setUiRegistered(false);
        try {
            assertNull(AdvancedSecurityUtils.acquireSecretKey(project), "no security UI service");
        } finally {
            TestHost.setUiRegistered(true);
        }
    }

    @Test
    void projectKeyIsCheckedAgainstCredentialsFile() throws Exception {
        LocalProjectAdvanced project = protectedProject("hr", "right");

        assertTrue(project.isValidSecretKey(DefaultValueEncryptor.makeSecretKeyFromPassword("right")));
        assertFalse(project.isValidSecretKey(DefaultValueEncryptor.makeSecretKeyFromPassword("wrong")));
        SecretKey anyKey = DefaultValueEncryptor.makeSecretKeyFromPassword("any");
        // Any key is accepted when there is no metadata folder, or when the folder exists but
        // holds no credentials file.
        assertTrue(new LocalProjectAdvanced(PROJECTS.resolve("no-metadata")).isValidSecretKey(anyKey));
        LocalProjectAdvanced noCredentials = new LocalProjectAdvanced(PROJECTS.resolve("no-credentials"));
        noCredentials.getMetadataFolder(true);
        assertTrue(noCredentials.isValidSecretKey(anyKey));
    }

    @Test
    void publicKeyIsRebuiltFromPackedLongs() throws Exception {
        for (String algorithm : List.of("RSA", "EC")) {
            PublicKey original = KeyPairGenerator.getInstance(algorithm).generateKeyPair().getPublic();
            byte[] encoded = original.getEncoded();
            // Rounds the byte count up to whole longs; for example, a 294-byte encoding needs (294
            // + 7) / 8 = 37 longs, and the last 2 bytes of those 296 are zero padding. The real
            // length is passed to getPublicKey separately so that the padding can be dropped.
            long[] packed = new long[(encoded.length + Long.BYTES - 1) / Long.BYTES];
            // Packs in native byte order, so getPublicKey is expected to unpack the longs in that
            // same order.
            ByteBuffer.wrap(Arrays.copyOf(encoded, packed.length * Long.BYTES)).order(ByteOrder.nativeOrder()).asLongBuffer().get(packed);

            assertEquals(original, AdvancedSecurityUtils.getPublicKey(algorithm, packed, encoded.length));
        }
        // Sixteen bytes that are not a key encoding and an unknown algorithm name each give a
        // DBException, with a different fixed message for each case.
        assertEquals("Invalid public key",
            assertThrows(DBException.class, () -> AdvancedSecurityUtils.getPublicKey("RSA", new long[] {1L, 2L}, 16)).getMessage());
        assertEquals("Invalid algorithm",
            assertThrows(DBException.class, () -> AdvancedSecurityUtils.getPublicKey("NoSuchAlgorithm", new long[] {1L}, 8)).getMessage());
    }

    @Test
    void workspaceSessionsShareEncryptedSecrets() throws Exception {
        // Sets up the password providers before any secret is written.
        PasswordProviderUtils.initializePasswordProviders();
        DBSSecretController first = new LocalWorkspaceSessionAdvanced(new DBPWorkspace() { }).getSecretController();
        DBSSecretController second = new LocalWorkspaceSessionAdvanced(new DBPWorkspace() { }).getSecretController();
        // Two sessions over two different workspaces still return the very same controller
        // instance.
        assertSame(first, second);

        first.setPrivateSecretValue("connection-password", "plain-secret-value");

        assertEquals("plain-secret-value", second.getPrivateSecretValue("connection-password"));
        String storage = Files.readString(Path.of(InternalExchangeUtils.defaultStorageLocation().toURI()));
        assertTrue(storage.contains("connection-password"));
        // The key name appears in the storage file but the value does not, which shows that the
        // value was stored encrypted.
        assertFalse(storage.contains("plain-secret-value"), "encrypted");
    }
}
