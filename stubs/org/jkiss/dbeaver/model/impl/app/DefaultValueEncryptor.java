/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.model.impl.app;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values with AES-GCM; the random IV leads the encrypted bytes. The authentication tag
 * makes decryption with a wrong key fail.
 */
public class DefaultValueEncryptor {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecretKey secretKey;

    public DefaultValueEncryptor(SecretKey secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * An AES key made from the SHA-256 digest of the password.
     */
    public static SecretKey makeSecretKeyFromPassword(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(digest, "AES");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encryptValue(byte[] value) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(value);
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    public byte[] decryptValue(byte[] value) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, value, 0, IV_LENGTH));
        return cipher.doFinal(value, IV_LENGTH, value.length - IV_LENGTH);
    }
}
