/*
 * Static security helpers for advanced projects. getPublicKey rebuilds an X.509-encoded public key
 * from a long array through shakeDownData. acquireSecretKey keeps asking the user for a project
 * password, turns it into a key and checks it with the project until a key fits or the user
 * cancels. isValidSecretKey tests a key by decrypting the project's credentials file.
 */
package com.renritor.model.security;

import com.renritor.model.DBPProjectAdvanced;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.StringJoiner;

import javax.crypto.SecretKey;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.impl.app.DefaultValueEncryptor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.ui.UIServiceSecurity;

public class AdvancedSecurityUtils {
    
    private static final Log log = Log.getLog(AdvancedSecurityUtils.class);
    
    /**
     * Checked JCA exceptions are wrapped in DBException. An unknown algorithm name gives "Invalid
     * algorithm", and bytes that do not form a valid X.509 key for that algorithm give "Invalid
     * public key".
     */
    public static PublicKey getPublicKey(String algorithm, long[] data, int length) throws DBException {
        try {
            return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(shakeDownData(data, length)));
        } catch (InvalidKeySpecException e) {
            throw new DBException("Invalid public key", e);
        } catch (NoSuchAlgorithmException e) {
            throw new DBException("Invalid algorithm", e);
        }
    }

    private static String shakeUpData(byte[] data) {
        var handle = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.nativeOrder());
        
        var buffer = Arrays.copyOf(data, (data.length + Long.BYTES - 1) / Long.BYTES * Long.BYTES);
        
        var string = new StringJoiner(", ", "{", "}");
        
        for (int i = 0; i < buffer.length; i += Long.BYTES) {
            string.add("%#018xL".formatted((long) handle.get(buffer, i)));
        }
        
        return string.toString();
    }

    /**
     * Writes each long into eight consecutive bytes in the platform's native byte order, then cuts
     * the result to length bytes. Example: three longs fill a 24-byte buffer, and length 21 keeps
     * the first 21 bytes, while a length above 24 pads with zero bytes. Because native order is
     * used, the same array yields different bytes on little-endian and big-endian machines.
     */
    private static byte[] shakeDownData(long[] input, int length) {
        VarHandle handle = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.nativeOrder());

        var buffer = new byte[input.length * Long.BYTES];

        for (int i = 0; i < input.length; i++) {
            handle.set(buffer, i * Long.BYTES, input[i]);
        }

        return Arrays.copyOf(buffer, length);
    }

    /**
     * Returns null when no UIServiceSecurity is registered or when the user cancels (null
     * password). Otherwise it loops, showing the project name on the first prompt and a retry
     * message after each rejected key, until project.isValidSecretKey accepts one.
     */
    public static SecretKey acquireSecretKey(DBPProjectAdvanced project) {
        UIServiceSecurity serviceSecurity = DBWorkbench.getService(UIServiceSecurity.class);
        if (serviceSecurity == null) {
            return null;
        }
        String message = "Project: " + project.getName();
        while (true) {
            String password = serviceSecurity.askForPassword(project, "Project '" + project.getName() + "' password", message, null, false);
            if (password == null) {
                return null;
            }
            
            SecretKey key = DefaultValueEncryptor.makeSecretKeyFromPassword(password);
            if (project.isValidSecretKey(key)) {
                return key;
            }
            
            message = "Incorrect password. Try again";
        }
    }

    /**
     * A key is rejected only when the metadata folder's credentials-config.json exists and
     * decrypting its whole content with the key throws. A missing folder or file, or a read error,
     * returns true.
     */
    public static boolean isValidSecretKey(DBPProjectAdvanced project, SecretKey key) {
        // Try to read and decrypt credentials config
        Path mdFolder = project.getMetadataFolder(false);
        if (Files.exists(mdFolder)) {
            Path credFile = mdFolder.resolve("credentials-config.json");
            if (Files.exists(credFile)) {
                byte[] bytes;
                try {
                    bytes = Files.readAllBytes(credFile);
                } catch (IOException e) {
                    log.error("Error reading credentials file");
                    return true;
                }
                DefaultValueEncryptor encryptor = new DefaultValueEncryptor(key);
                try {
                    encryptor.decryptValue(bytes);
                    return true;
                } catch (Exception e) {
                    log.debug("Error decrypting secure credentials", e);
                    return false;
                }
            }
        }
        return true;
    }
}
